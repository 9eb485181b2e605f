/*
 * Shows a fixed list of German one-liner jokes one at a time, with buttons to step forward, back
 * or jump at random, and reads the current joke aloud through the platform text-to-speech engine
 * when the joke text is tapped. Every click goes through onClick, which changes the index
 * jokeNumberValue and then calls updateJoke to redraw the text and counter and to count toward a
 * full-screen ad. The index and a launch counter live in the private preferences file
 * user_preferences. They are read in onCreate before any view is filled and written back in
 * onDestroy. The launch counter decides whether the back button closes the activity or first asks
 * for a store rating.
 */
package com.telbedex.flachwitze4;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Locale;
import java.util.Random;

/**
 * Acts as the one click listener for all five clickable views, and onClick tells them apart by
 * view id.
 */
public class MainActivity extends Activity implements View.OnClickListener {

	/**
	 * The order of the entries is the numbering the user sees, which is the index plus one. The
	 * saved position is a plain index into this array, so inserting, removing or reordering
	 * entries changes which joke a stored position shows on the next launch.
	 */
	public static String[] jokes = {
			"Der Verbrecher sitzt, weil er gestanden hat",
			"Was essen die Nutten im Bordell am liebsten?\nPuffreis!",
			"Anne Will es, Bruce Willis, Will Smith auch?",
			"Geht ein Zyklop zum Augearzt",
			"Was ist blau und ist blau?\nBlau",
			"Neulich hab ich beim Flughafen angerufen.\nHat aber keiner abgehoben",
			"Wie nennt man einen einen Mann, der aus dem Fenster sieht, ob es regnet?\nEinen Regenschauer",
			"Was unterscheidet Bill Gates von Batman?\nBatman hat den Kampf gegen den Pinguin gewonnen",
			"Treffen sich 2 Rosinen. Fragt die eine: Warum hast du einen Helf auf? Sagt die Andere: Ich muss heute noch in den Stollen",
			"Was ist der Lieblingsvogel eines Gemüsehändlers?\nEin Kohlibri!",
			"Wie nennt man eine weibliche Pute?\nPutin",
			"Wenn ein Schäfer seine Schafe verhaut, ist er dann ein Mähdrescher?",
			"Die Raucher und die Nichtraucher, das sind die Schlimmsten!",
			"Wie heißt eine Mücke auf dem Acker?\nFeldstecher",
			"Was ist das Gegenteil von Reformhaus?\nReh hinterm Haus",
			"Wer trägt den ganzen Tag eine Brille und sieht trotzdem nichts?\nEine Kloschüssel",
			"Zwei Ameisen tragen ein Fenster durch die Wüste. Da sagt die eine: \"Mir ist sooo heiß!\" Sagt die andere: \"Dann mach doch das Fenster auf!\"",
			"Warum können Schlümpfe nicht backen?\nWeil sie Gagamehl haben",
			"Was ist grün und springt vom Tisch?\nEin Fluchtsalat",
			"Was sind die teuersten tomaten der Welt?\nGeldautomaten",
			"Wer beim Metzger klingelt muss sich nicht wundern, warum kein Schwein aufmacht",
			"Warum können Schlümpfe nicht backen?\nWeil sie Gagamehl haben",
			"Kommt ein Schornsteinfeger in eine Bar. Sagt der Wirt: \"Der geht auf's Haus!\"",
			"Egal, was du kochst, Karl Marx",
			"Wie nennt man einen Azubi beim Zoll? - Filzstift",
			"Was macht die Knackwurst so knackig? - das N!",
			"Ich habe einem Hipster ins Bein geschossen ... jetzt hopster!",
			"Wie nennt man einen klugen Toiletten-Besucher? - Klugscheißer",
			"Steht ein Manta vor der Uni",
			"Treffen sich zwei Beamte auf dem Flur:\"Kannst du auch nicht schlafen?\"",
			"Treffen sich zwei Blinde:\"Lange nicht gesehen!\""
			, "Läd ein Kannibale seine Frau zum Essen ein..."
			, "Wohin fliegt ein schwuler Adler? Zu seinem Horst"
			, "Was macht ein Herzkranker wenn er Cola mit Bier trinkt?\n-Er colabiert!"
			, "Jetzt sind wir melon!"
			, "Geht ein Cowboy zum Friseur. Kommt er wieder raus\n–Pony weg!"
			, "Was ist alt und schwimmt?\n–Rente"
			, "Egal wie klug er ist, Johnny ist ein Depp"
			, "Steht ein Baum allein im Wald",
			"Was ist rot und steht hinter dem Baum?\nEin grünes Fahrrad",
			"Woran erkennt man, dass man einen Anruf aus Tibet bekommt?\nAuf dem Display steht \"unterdrückt\"!",
			"Was ist der Unterschied zwischen einem Nacktmull und Angela Merkel?\nDie Kleidung!",
			"Ist das Essen scharf?\nNee, Rind",
			"Was ist blau und liegt im Wald?\nSchlumpfkacke!",
			"Alle Fische legen Eier. Die russischen sogar Kaviar",
			"Wie nennt man Pilze, die springen können?\nJumpignions!",
			"Welche Sprache wird in der Sauna gesprochen?\nSchwitzerdeutsch!",
			"Ein Mann kommt in eine Apotheke und fragt: \"Haben Sie auch Medikamente für Haustiere?\" Der Apotheker öffnet alle Schränke und Schubladen. Dann sagt er zu dem Kunden: \"Schauen Sie hier! Alles für die Katz’!\"",
			"Sitzen zwei Wolkenkratzer im Keller und bauen ‘ne Atombombe. Was is falsch?\nPudding hat keine Gräten!",
			"Was ist braun, süß und rennt durch denn Wald?\nEine Joggolade",
			"Egal wie jung deine Freunde sind: Jesus’ Freunde waren Jünger!",
			"Egal wie tief du schläfst... Albert schläft wie Einstein!",
			"Steht ein Baum allein im Wald",
			"Was ist weiß und schwarz und auf der Schaukel?\nEin Schwinguin",
			"Geht ein Keks um die Ecke und verkrümelt sich",
			"Wie nennt man einen Mann, der mit seinem Auto den Eingang der Postfiliale blockiert?\nEinen Postzusteller!",
			"Was ist grün und klopft an deine Tür?\nEin Klopfsalat.",
			"Egal wie Fisch du bist, Helene ist fischer",
			"Was ist ein Mörder im Krankenhaus? - Ein Sani-Täter.",
			"Wir haben keine Bretter mehr, wollen sie eine Latte?",
			"Sagt die Holzwurmutter zu ihren Kindern:\"Jetzt aber ab ins Brett!\"",
			"Wie nannte man früher die Seeleute, die im Mastkorb Ausschau hielten?\nFernseher!",
			"Was ist rot, trägt ein Stirnband und rennt wie blöd durch den Wald?\nEin Rambodieschen!",
			"Kommt ein Schwein um die Ecke – ist der Bus weg. Kommt der Bus ums Eck – ist das Schwein weg. Kommen beide um die Ecke – ist das Eck weg",
			"Was macht ein Steak unter dem Sofa?\nSich versteaken.",
			"Was ist grün und fliegt über die Wiese?\nBirnemaja.",
			"Ein Mathematiker springt aus dem Fenster und fliegt nach oben… Was ist passiert?\nVorzeichenfehler!",
			"Sagt ein Baum, \"könnte ich nur reden...\"",
			"Als das Telebimmeln fohnte, treppte ich die Rannte herunter und türte gegen die Bums",
			"Atomwissenschaftler: Keiner lacht, alle Strahlen",
			"Egal wie gut du fährst, Züge fahren Güter!",
			"Wo wohnt eine Katze?\n–Im Miezhaus",
			"Egal wie schlecht diese Witze noch werden, Peter findet‘s Lustig",
			"Geht ein Mann zum Arzt: \"Herr Doktor, Herr Doktor, alle Menschen halten mich für eine Uhr!\"\n\"Ach, die wolln sie doch bloßaufziehen!!\"",
			"Sitzen zwei Leichen auf einer Mauer, eine fällt runter, beide Tod.",
			"Woran erkennt man, dass ein Elefant im Schlafzimmer ist?\nAn dem großen \"E\" auf dem Schlafanzug!",
			"Egal wie hell du bist, von Sinnen ist Hella",
			"Welche Tiere haben nur einen Buchstaben?\nDer V und die Q",
			"Wie nennt man eine IPhone-Hülle?\nApfeltasche",
			"Was ist weiß und schwarz und auf der Schaukel?\nEin Schwingui",
			"Wie heißt ein Opa der eine Uhr trägt? – Ein Uropa",
			"Welche Nationalität hat der Weihnachtsmann? – Nordpole",
			"Ich habe ein Brot angerufen und es war belegt!",
			"Treffen sich ein Wahrsager und ein Persimist sagt der Wahrsager: \"Ich kann hellsehen.\" Sagter andere: \"Toll ich kann schwarzsehen\"",
			"Was ist der Unterschied zwischen einem Kirchturm?\nJe höher desto ding dong!",
			"Was passiert, wenn eine Nähnadel ins Wasser fällt?\nSie kriegt Wasser ins Öhr",
			"Sag mal, kennst du eigentlich Simon?\nNa klar, schon so gut, ich nenne ihn Dumon!",
			"Was ist der Unterschied zwischen Deutschland und China?\nIn China steht die Mauer noch",
			"Treffen sich zwei Rühreier. Sagt das eine zum anderen: \"Hach, ich bin irgendwie so durcheinander!\"",
			"Was ist groß, grau und total egal?\nEin Irrelefant",
			"Kommt ein Reh zum Arzt und sagt: \"Sie müssen mir helfen, ich habe Haarausfall.\" Sagt der Arzt: \"Da sind Sie bei mir falsch. Sie müssen in eine Rehaklinik!\"",
			"Was ist das Gegenteil von Konstante?\nKonsonkel!",
			"\"Manche Häuser haben dunkelrote Dachziegel und manche Häuser haben hellrote Dachziegel. Weißt du warum?\" – \"Keine Ahnung!\" – \"Damit es nicht ins Haus hinein regnet!\"",
			"Wer ist man, wenn man Silvester alleine verbringt?\nSylvester Staylone",
			"Stell dir vor du hast zwei Haustiere und nennst sie Eins und Zwei.\nWenn Eins stirbt hast du noch Zwei!",
			"Was ist das Gegenteil von Katalog?\nKatha sagte die Wahrheit",
			"Ich hab vorhin eine Wutorange gegessen. DIE war vielleicht sauer!",
			"Was sind vier Nazis in der Ecke?\nEin rechter Winkel",
			"Welche Bahn ist die Gefährlichste?\nDie Taliban",
			"Was sitzt auf einem Baum und winkt? – Ein Huhu"};

	// Constants
	private int jokesNumber = jokes.length;
	/**
	 * Launch count at which the back button shows the review dialog instead of closing. The check
	 * uses equality, so it fires on one value only.
	 */
	private int maxOpened = 3;

	// User Controlled variables
	private int jokeNumberValue;
	/**
	 * Holds the text most recently put on screen by updateJoke.
	 */
	private String jokeValue = "";

	// Program Controlled Variables
	private int opened;
	private Random rand = new Random();
	/**
	 * Counts updateJoke calls since the last interstitial attempt. It starts at 0 each time the
	 * activity is created and is not saved.
	 */
	private int updatedJokes;
	/**
	 * Stays false until the speech engine reports a successful init, so tapping the joke before
	 * that point speaks nothing.
	 */
	private boolean ttsEnabled;
	private TextToSpeech tts;

	// Views
	private Button next;
	private Button previous;
	private Button random;
	private Button more;
	private TextView joke;
	private TextView jokeNumber;
	private AdView ad;
	private InterstitialAd interstitial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because the platform only accepts requestWindowFeature
		// before content is set.
		setFullscreen(); // hides the title bar and the status bar
		setContentView(R.layout.activity_main);

		// Preferences are read first so that jokeNumberValue holds the restored index when
		// updateJoke reads the array. Views are loaded before they are configured or filled.
		loadSharedPreferences();
		loadViews();
		configViews();
		// This first display already counts as one update toward the interstitial counter.
		updateJoke();

		checkFirstStartNewTTSUpdate();
		initTTS();
	}

	private void initTTS() {
		// Engine creation is asynchronous. The listener runs later and is the only place that
		// turns ttsEnabled on and sets German as the language.
		tts = new TextToSpeech(getApplicationContext(),
				new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						if (status != TextToSpeech.ERROR) {
							ttsEnabled = true;
							tts.setLanguage(Locale.GERMANY);
						} else {
							Toast.makeText(
									MainActivity.this, "Leider wird das Vorlesen von Texten von deinem Gerät nicht unterstützt.",
									Toast.LENGTH_LONG).show();
						}
					}
				});
	}

	/**
	 * Shows the read-aloud hint once per install. A stored flag of 1 suppresses it, and commit
	 * writes that flag synchronously before the method returns.
	 */
	private void checkFirstStartNewTTSUpdate() {
		SharedPreferences sp = this.getSharedPreferences("user_preferences",
				MODE_PRIVATE);
		int ttsUpdateMsg = sp.getInt("tts_update_msg", 0);
		if (ttsUpdateMsg == 0) {
			showOKDialog("Tippe auf die Witze um sie dir vorlesen zu lassen :) Viel Spaß!");
			SharedPreferences.Editor spe = sp.edit();
			spe.putInt("tts_update_msg", 1);
			spe.commit();
		}
	}

	private void showOKDialog(String msg) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage(msg);
		// The dialog can be dismissed with back or an outside touch. The Okay button only closes
		// it.
		adb.setCancelable(true);
		adb.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		adb.create().show();
	}

	private void setFullscreen(){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void onClick(View v) {
		// Each navigation case stops any speech in progress so the old joke is not read over the
		// new one. The stop is guarded by ttsEnabled because the engine may not be ready yet.
		switch (v.getId()) {
		case R.id.more:
			if(ttsEnabled){ tts.stop(); }
			more();
			break;
		case R.id.previous:
			if(ttsEnabled){ tts.stop(); }
			previousJoke();
			break;
		case R.id.random:
			if(ttsEnabled){ tts.stop(); }
			randomJoke();
			break;
		case R.id.next:
			if(ttsEnabled){ tts.stop(); }
			nextJoke();
			break;
		case R.id.joke:
			if(ttsEnabled){
				tts.stop();
				// QUEUE_FLUSH drops anything still queued, so repeated taps restart the reading
				// instead of stacking copies.
				tts.speak(jokes[jokeNumberValue], TextToSpeech.QUEUE_FLUSH, null);
			}
			break;
		}
		// Runs after every click, including a tap on the joke or the more button, so those taps
		// also count toward the interstitial.
		updateJoke();
	}

	private void more() {
		// Opens a store search in a new task. Without an app for market links nothing opens.
		try {
			// NEW_TASK opens the store in its own task, away from this activity's back stack. The
			// search term names the publisher.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample Studio")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION));
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * Reads the joke at the current index, so jokeNumberValue must already be in 0..length-1 when
	 * this runs.
	 */
	private void updateJoke() {
		jokeValue = jokes[jokeNumberValue];

		joke.setText(jokeValue);
		jokeNumber.setText(Integer.toString(jokeNumberValue + 1) + "/"
				+ jokesNumber);

		// show an interstitial after every 25 joke updates
		updatedJokes++;
		// The counter is incremented before the check, so the attempt happens on the 26th call
		// after a reset. Example: with the counter at 25, the next call raises it to 26, which is
		// over 25, so it resets to 0 and tries the ad.
		if (updatedJokes > 25) {
			updatedJokes = 0;
			showInterstitial();
		}
	}

	private void showInterstitial() {
		// If no ad has finished loading, nothing is shown. The counter has already been reset, so
		// the next attempt comes another 26 updates later. After showing, the next ad is requested
		// so one can be ready by then.
		if (interstitial.isLoaded()) {
			interstitial.show();
			interstitial.loadAd(new AdRequest.Builder().build());
		}
	}

	private void nextJoke() {
		jokeNumberValue++;
		// Wraps from the last index back to 0. Example: with 100 jokes, index 99 goes to 100,
		// which is over 99, so it becomes 0.
		if (jokeNumberValue > jokesNumber - 1) {
			jokeNumberValue = 0;
		}
	}

	private void previousJoke() {
		jokeNumberValue--;
		// Wraps from 0 to the last index. Example: with 100 jokes, index 0 goes to -1, which
		// becomes 99.
		if (jokeNumberValue < 0) {
			jokeNumberValue = jokesNumber - 1;
		}
	}

	private void randomJoke() {
		// nextInt returns 0..length-1, so the result is always a valid index. It can equal the
		// current index, which leaves the same joke on screen.
		jokeNumberValue = rand.nextInt(jokesNumber);
	}

	private void configViews() {
		next.setOnClickListener(this);
		previous.setOnClickListener(this);
		random.setOnClickListener(this);
		more.setOnClickListener(this);
		joke.setOnClickListener(this);
	}

	private void loadViews() {
		joke = findViewById(R.id.joke);
		jokeNumber = findViewById(R.id.joke_number);
		next = findViewById(R.id.next);
		previous = findViewById(R.id.previous);
		random = findViewById(R.id.random);
		more = findViewById(R.id.more);
		ad = findViewById(R.id.ad);
		// The banner is made visible and starts loading right away. The interstitial is preloaded
		// here so one may be ready when updateJoke first asks for it.
		ad.setVisibility(View.VISIBLE);
		ad.loadAd(new AdRequest.Builder().build());
		
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		interstitial.loadAd(new AdRequest.Builder().build());
	}

	@Override
	public void onPause() {
		// Pauses the banner and silences speech so neither continues while the activity is in the
		// background.
		ad.pause();
		if(tts != null && ttsEnabled){ tts.stop(); }
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		ad.resume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The increment comes before the save, so the stored value counts this session. Example:
		// on first use the count loads as 1 and is saved as 2, so the third launch starts at 3 and
		// matches maxOpened.
		opened++;

		// Releases the speech engine, also when onInit failed or has not reported yet.
		if(tts != null){ tts.shutdown(); }

		// Saves the current index so the next launch resumes at the same joke.
		saveSharedPreferences();
		ad.destroy();
	}

	@SuppressLint("CommitPrefEdits")
	private void saveSharedPreferences() {
		SharedPreferences sp = this.getSharedPreferences("user_preferences", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("joke_nr", jokeNumberValue);
		spe.putInt("opened", opened);
		// commit writes synchronously, which matters here because this is called from onDestroy
		// and from the dialog buttons just before the screen goes away.
		spe.commit();
	}

	private void loadSharedPreferences() {
		SharedPreferences sp = this.getSharedPreferences("user_preferences", MODE_PRIVATE);
		// Defaults to 0 on first run. Otherwise the stored index is used as is.
		jokeNumberValue = sp.getInt("joke_nr", 0);

		// Defaults to 1, so a fresh install counts as the first launch.
		opened = sp.getInt("opened", 1);
	}

	@Override
	public void onBackPressed() {
		// Only the session in which the loaded count equals maxOpened shows the dialog. A later
		// back press in that session finishes, because the dialog buttons move the count past 3.
		if (opened == maxOpened) {
			showReviewDialog();
		} else {
			finish();
		}
	}

	private void showReviewDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
		builder.setTitle("Bewertung");
		builder.setMessage("Hallo geehrter Nutzer meiner App :P\nWas hältst du davon eine Bewertung für "
				+ getResources().getString(R.string.app_name)
				+ " abzugeben? :)\n(Damit ich die App immer weiter verbessern und alle Bugs entfernen kann)");
		// Not cancelable, so back or an outside touch cannot close it. One of the two buttons must
		// be chosen, and each one raises the count and saves it.
		builder.setCancelable(false);
		builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(MainActivity.this, "Vielen Dank für die Unterstützung! :)", Toast.LENGTH_SHORT).show();
				openPlayStoreApp(getPackageName());
				// Raising the count to 4 and saving it at once keeps the dialog from appearing
				// again. onDestroy adds one more later.
				opened++;
				saveSharedPreferences();
				dialog.dismiss();
			}

			// Opens this app's own store listing, using the package name passed in.
			private void openPlayStoreApp(String package_) {
				// Without an app for market links nothing opens.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=" + package_)));
				} catch (ActivityNotFoundException e) {
				}
			}
		});
		builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(MainActivity.this, "Alles klar, ich werde dich nicht nochmal stören :)", Toast.LENGTH_SHORT).show();
				// Same bookkeeping as the Ja button, so declining also keeps the dialog from
				// coming back.
				opened++;
				saveSharedPreferences();
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
