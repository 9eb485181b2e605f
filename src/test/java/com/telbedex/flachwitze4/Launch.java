/*
 * Runs MainActivity under Robolectric and applies the comma-separated taps from the "taps" system
 * property, launching once before the first tap. After each tap, report runs pending main-thread
 * work and prints only what changed since the last report: the screen text, a newly shown dialog
 * with its visible buttons, a new toast, the next started intent, newly spoken text and new "Ads"
 * log lines. The fields remember what has already been printed. launch must run before report,
 * because report reads both the controller and the engine instance that launch stores.
 */
package com.telbedex.flachwitze4;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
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

import java.util.List;

/**
 * Starts MainActivity with Robolectric as its host, as Android does on a launcher tap, applies the
 * taps named in -Dtaps and prints what the app shows after each:
 * mvn -q test -Dtest=Launch -Dtaps=next,joke,more,back (-Dtts=error: the engine fails)
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	/**
	 * Replaced on every launch, so controller.get() always returns the latest activity, even after
	 * it has been destroyed.
	 */
	private ActivityController<MainActivity> controller;
	/**
	 * The engine of the current launch; a new instance starts with an empty spoken list, which is
	 * why launch resets spoken to 0.
	 */
	private TextToSpeech tts;
	/**
	 * Set by close and cleared by launch; while it is set, every tap except "launch" is refused.
	 */
	private boolean closed;
	/**
	 * Last printed "number  joke" text; launch sets it to "" so the first report always prints the
	 * screen.
	 */
	private String screen;
	/**
	 * Compared by identity, so a dialog that stays open is printed once rather than after every
	 * tap.
	 */
	private AlertDialog dialog;
	/**
	 * Counts of toasts, spoken texts and ad log lines already printed; toasts and adsLogged keep
	 * counting across relaunches because the shadow records are not cleared here.
	 */
	private int toasts, spoken, adsLogged;

	@Test
	public void run() {
		launch();
		// An unset property yields one empty string, and "a,,b" yields an empty middle entry; both
		// are skipped, so with no taps only the launch report appears.
		for (String tap : System.getProperty("taps", "").split(",")) {
			if (tap.isEmpty()) {
				continue;
			}
			System.out.println("> " + tap);
			MainActivity activity = controller.get();
			if (closed && !tap.equals("launch")) {
				System.out.println("the app is closed: launch it first");
				continue;
			}
			switch (tap) {
			case "next": click(activity.findViewById(R.id.next)); break;
			case "previous": click(activity.findViewById(R.id.previous)); break;
			case "random": click(activity.findViewById(R.id.random)); break;
			case "more": click(activity.findViewById(R.id.more)); break;
			case "joke": click(activity.findViewById(R.id.joke)); break;
			// When no dialog is showing, dialogButton returns null and click prints "nothing to
			// tap there".
			case "yes": click(dialogButton(AlertDialog.BUTTON_POSITIVE)); break;
			case "no": click(dialogButton(AlertDialog.BUTTON_NEGATIVE)); break;
			case "ok": click(dialogButton(AlertDialog.BUTTON_NEUTRAL)); break;
			case "back":
				// Back may open a dialog instead of finishing; the activity is destroyed only when
				// it is finishing.
				activity.onBackPressed();
				if (activity.isFinishing()) {
					close();
					System.out.println("the app closed");
				}
				break;
			case "launch":
				// A running app is closed first, so its lifecycle ends before the new instance is
				// set up.
				if (!closed) {
					close();
				}
				launch();
				// Skips report because launch has already reported.
				continue;
			default:
				System.out.println("unknown tap: " + tap);
			}
			report();
		}
	}

	private void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		closed = false;
		// The activity creates its engine during setup, so the most recent shadow instance is that
		// launch's engine.
		tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		spoken = 0;
		screen = "";
		// The device's engine answers the app's OnInitListener; Robolectric's shadow does not.
		shadowOf(tts).getOnInitListener().onInit(
				"error".equals(System.getProperty("tts")) ? TextToSpeech.ERROR : TextToSpeech.SUCCESS);
		// Runs after onInit so that the result of an engine error is printed with the first
		// screen.
		report();
	}

	private void close() {
		controller.pause().stop().destroy();
		closed = true;
	}

	private Button dialogButton(int which) {
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		return latest != null && latest.isShowing() ? latest.getButton(which) : null;
	}

	private void click(View view) {
		// A button that is not visible counts as absent, just as a user could not tap it.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			System.out.println("nothing to tap there");
		} else {
			view.performClick();
		}
	}

	private void report() {
		// Runs the work posted by the tap, so the views read below show its result.
		shadowOf(Looper.getMainLooper()).idle();
		MainActivity activity = controller.get();
		// For example "3/100  " followed by the joke text.
		String now = ((TextView) activity.findViewById(R.id.joke_number)).getText() + "  "
				+ ((TextView) activity.findViewById(R.id.joke)).getText();
		if (!now.equals(screen)) {
			System.out.println("screen: " + (screen = now));
		}
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		if (latest != null && latest != dialog && latest.isShowing()) {
			dialog = latest;
			String buttons = "";
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
					AlertDialog.BUTTON_NEUTRAL}) {
				Button button = latest.getButton(which);
				// AlertDialog keeps buttons that were never set hidden, so only the ones actually
				// offered are printed.
				if (button.getVisibility() == View.VISIBLE) {
					buttons += " [" + button.getText() + "]";
				}
			}
			CharSequence title = shadowOf(latest).getTitle();
			// With no title, only the message and the buttons are printed.
			System.out.println("dialog: " + (title == null || title.length() == 0 ? "" : title + ": ")
					+ shadowOf(latest).getMessage() + buttons);
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		// getNextStartedActivity consumes the intent, so each started activity is printed once.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (started != null) {
			System.out.println("started: " + started.getAction() + " " + started.getData());
		}
		List<String> said = shadowOf(tts).getSpokenTextList();
		for (; spoken < said.size(); spoken++) {
			System.out.println("spoken (" + shadowOf(tts).getCurrentLanguage() + "): " + said.get(spoken));
		}
		List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("Ads");
		for (; adsLogged < logged.size(); adsLogged++) {
			System.out.println("ads: " + logged.get(adsLogged).msg);
		}
	}
}
