/*
 * Tests MainActivity under Robolectric. It checks the "n/100" counter and the joke text against
 * MainActivity.jokes, navigation that wraps around, random jokes, reading aloud in German once the
 * engine reports ready, the toast on an engine error, store intents, the first "Ads" log line, the
 * position kept in the "user_preferences" store, and the review dialog shown on back. launch,
 * close and startAt drive the lifecycle and the saved state. click and tap run pending main-thread
 * work after each tap, so the assertions that follow see its result.
 */
package com.telbedex.flachwitze4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;

	/**
	 * Keeps the controller so that close, click and text act on the current instance.
	 */
	private MainActivity launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	private void close() {
		controller.pause().stop().destroy();
	}

	private void click(int id) {
		tap(controller.get().findViewById(id));
	}

	private void tap(View view) {
		view.performClick();
		// Runs the work the click posted before any view is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}

	/**
	 * number is 1-based while jokes is 0-based: for 3, the counter must read "3/100" and the text
	 * must equal jokes[2].
	 */
	private void assertJoke(int number) {
		assertEquals(number + "/100", text(R.id.joke_number));
		assertEquals(MainActivity.jokes[number - 1], text(R.id.joke));
	}

	/**
	 * Must run before launch; the stored value is 0-based, so 98 shows joke 99, as
	 * nextMovesOnAndWrapsToFirst relies on.
	 */
	private void startAt(int jokeNr) {
		RuntimeEnvironment.getApplication().getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
				.edit().putInt("joke_nr", jokeNr).commit();
	}

	/**
	 * The shadow engine never calls the listener itself, so tests deliver the engine's answer
	 * here.
	 */
	private void engineAnswers(int status) {
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(status);
	}

	@Test
	public void launchShowsFirstJokeAndReadingHintOnce() {
		launch();
		assertJoke(1);
		assertEquals("Tippe auf die Witze um sie dir vorlesen zu lassen :) Viel Spaß!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		close();
		// Clears the record of the latest dialog, so the null below proves the second launch
		// showed no hint.
		ShadowAlertDialog.reset();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void nextMovesOnAndWrapsToFirst() {
		startAt(98);
		launch();
		click(R.id.next);
		assertJoke(100);
		click(R.id.next);
		// From joke 99, one next shows 100 and a second wraps to 1.
		assertJoke(1);
	}

	@Test
	public void previousWrapsToLast() {
		launch();
		click(R.id.previous);
		// From joke 1, previous wraps to 100.
		assertJoke(100);
	}

	@Test
	public void randomShowsTheJokeItCounts() {
		launch();
		Set<String> seen = new HashSet<>();
		for (int i = 0; i < 5; i++) {
			click(R.id.random);
			String counter = text(R.id.joke_number);
			seen.add(counter);
			// For example, "57/100" is parsed to 57, and the text must then equal jokes[56].
			assertJoke(Integer.parseInt(counter.split("/")[0]));
		}
		assertTrue(seen.size() > 1);
	}

	@Test
	public void jokeIsReadInGermanOnceTheEngineIsReady() {
		launch();
		// Tapped before the engine has answered, so nothing may be spoken.
		click(R.id.joke);
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertNull(tts.getLastSpokenText());
		engineAnswers(TextToSpeech.SUCCESS);
		click(R.id.next);
		click(R.id.joke);
		// After the success answer, next moves to joke 2, which is jokes[1].
		assertEquals(MainActivity.jokes[1], tts.getLastSpokenText());
		assertEquals(Locale.GERMANY, tts.getCurrentLanguage());
	}

	@Test
	public void engineErrorShowsToastAndReadsNothing() {
		launch();
		engineAnswers(TextToSpeech.ERROR);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Leider wird das Vorlesen"));
		click(R.id.joke);
		assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}

	@Test
	public void moreOpensStoreSearchAndSurvivesWithoutStore() {
		launch();
		click(R.id.more);
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://search?q=pub:Sample Studio", intent.getDataString());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NO_ANIMATION, intent.getFlags());
		// From here on, an intent that no activity can handle makes startActivity fail; the second
		// tap must not crash, and joke 1 stays shown.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(R.id.more);
		assertJoke(1);
	}

	@Test
	public void interstitialShowsOnThe26thUpdate() {
		launch();
		for (int i = 0; i < 24; i++) {
			click(R.id.next);
		}
		// 24 next clicks log nothing; the 25th logs exactly one line.
		assertTrue(ShadowLog.getLogsForTag("Ads").isEmpty());
		click(R.id.next);
		assertEquals(1, ShadowLog.getLogsForTag("Ads").size());
	}

	@Test
	public void positionIsRestoredAfterRelaunch() {
		launch();
		click(R.id.next);
		click(R.id.next);
		close();
		launch();
		assertJoke(3);
	}

	/**
	 * The first two launches finish on back; on the third, back opens the "Bewertung" dialog
	 * instead. The reset ensures the dialog read here comes from that third launch.
	 */
	private AlertDialog backOnThirdLaunch() {
		for (int i = 0; i < 2; i++) {
			launch().onBackPressed();
			assertTrue(controller.get().isFinishing());
			close();
		}
		ShadowAlertDialog.reset();
		launch().onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bewertung", shadowOf(dialog).getTitle());
		return dialog;
	}

	private void assertNextBackFinishes() {
		// Once the dialog has been answered, back finishes the activity with no further prompt.
		controller.get().onBackPressed();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void backOnThirdLaunchAsksForReviewAndYesOpensStore() {
		// Yes shows the thanks toast and opens the app's store details page.
		tap(backOnThirdLaunch().getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("Vielen Dank für die Unterstützung! :)", ShadowToast.getTextOfLatestToast());
		assertEquals("market://details?id=com.telbedex.flachwitze4",
				shadowOf(controller.get()).getNextStartedActivity().getDataString());
		assertNextBackFinishes();
	}

	@Test
	public void noOnReviewDialogNeverAsksAgain() {
		// No shows a toast promising not to ask again.
		tap(backOnThirdLaunch().getButton(AlertDialog.BUTTON_NEGATIVE));
		assertEquals("Alles klar, ich werde dich nicht nochmal stören :)", ShadowToast.getTextOfLatestToast());
		assertNextBackFinishes();
	}
}
