/*
 * Robolectric tests that drive TtsService only through intents and check the status and data
 * broadcasts it sends back. Most intents are built by AppUtils helpers, which start the service.
 * sent() takes that started intent off the application's queue and hands it to one
 * ServiceController kept for the whole test, so the same service instance sees every command in
 * order. setUp registers one LocalBroadcaster receiver that turns each ACTION_STATUS broadcast
 * into a "status:info" string and keeps each ACTION_DATA intent whole. ready() gives a service
 * whose engine has finished initialising, with the status list emptied.
 */
package com.oblenex.currencyeyes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import unnamed.AppUtils;
import unnamed.LocalBroadcaster;

/** TtsService driven by intents as AppUtils and MainActivity send them; replies read from LocalBroadcaster. */
@RunWith(RobolectricTestRunner.class)
public class TtsServiceTest {

	/**
	 * Statuses in arrival order as "STATUS:INFO". A missing STATUS shows as -1 and a missing INFO
	 * as "null", as in "6:null".
	 */
	private final List<String> statuses = new ArrayList<>();
	private final List<Intent> data = new ArrayList<>();
	private Application app;
	private ServiceController<TtsService> controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Only English is made available to the shadow engine, so the "eng" voice from english()
		// is accepted; rejectedVoiceReportsUnsuccess relies on French never being added.
		ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
		IntentFilter filter = new IntentFilter(TtsService.ACTION_STATUS);
		filter.addAction(TtsService.ACTION_DATA);
		LocalBroadcaster.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (TtsService.ACTION_DATA.equals(intent.getAction()))
					data.add(intent);
				else
					statuses.add(intent.getIntExtra(TtsService.STATUS, -1) + ":" + intent.getStringExtra(TtsService.INFO));
			}
		}, filter);
	}

	/** Hands the given intent to the service the way the platform would. */
	private TtsService start(Intent intent) {
		// Built with the first intent and then kept, so later intents reach the same service with
		// its engine and settings intact.
		if (controller == null)
			controller = Robolectric.buildService(TtsService.class, intent).create();
		// withIntent sets the intent that onStartCommand receives; flags are always 0 and the
		// start id always 1.
		controller.withIntent(intent).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** Passes on the intent that an AppUtils sender started. */
	private TtsService sent() {
		// getNextStartedService removes the intent it returns. Each AppUtils call must therefore
		// be followed by exactly one sent(), or a later call hands over a stale intent.
		return start(shadowOf(app).getNextStartedService());
	}

	/**
	 * The voice is given without a country: the JVM's Locale, unlike Android's, has no ISO3 code
	 * for a three-letter country such as "USA", so ShadowTextToSpeech rejects "eng-USA".
	 */
	private TtsService.TtsSettings english() {
		TtsService.TtsSettings prefs = new TtsService.TtsSettings(app);
		prefs.setVoice("eng");
		return prefs;
	}

	private TtsService ready() {
		AppUtils.sendPreferences(app, english());
		TtsService service = sent();
		// Calls the shadow engine's stored init listener by hand with SUCCESS to finish
		// initialisation.
		shadowOf(service.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		shadowOf(Looper.getMainLooper()).idle();
		// Drops the start-up statuses, so each test sees only what its own intents cause.
		statuses.clear();
		return service;
	}

	private void silence(String utteranceId, int msec) {
		start(new Intent(app, TtsService.class).setAction(TtsService.ACTION_SILENCE)
				.putExtra(TtsService.MSEC, msec).putExtra(TtsService.UTTERANCE_ID, utteranceId));
	}

	@Test
	public void speaksAfterPreferences() {
		Settings.Secure.putString(app.getContentResolver(), "tts_default_synth", "com.example.tts");
		TtsService.TtsSettings prefs = english();
		prefs.setVolume(40);
		AppUtils.sendPreferences(app, prefs);
		TtsService service = sent();
		// Starting the service puts it in the foreground; its notification carries the app's title
		// and a channel that has already been created.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(app.getString(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
		TextToSpeech tts = service.tts;
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		shadowOf(Looper.getMainLooper()).idle();
		// Status 1 carries Unsuccess here, while unknownDriverFallsBackToTheDefault sees "1:" plus
		// the service once an installed driver is sent. Only the first four statuses and the last
		// one, 4, are fixed.
		assertEquals(Arrays.asList("0:Success", "1:Unsuccess", "2:Success", "3:Success"), statuses.subList(0, 4));
		assertEquals("4:Success", statuses.get(statuses.size() - 1));
		assertTrue(service.isReady());

		// The whole settings again, now to the running engine: the volume goes into the parameters.
		AppUtils.sendPreferences(app, prefs);
		sent();
		// Settings sent to a running engine keep the same TextToSpeech rather than building a new
		// one.
		assertSame(tts, service.tts);
		statuses.clear();
		AppUtils.speakText(app, "Ten dollars", "u1", TextToSpeech.QUEUE_FLUSH);
		sent();
		assertEquals("Ten dollars", shadowOf(tts).getLastSpokenText());
		// A volume of 40 arrives in the engine's volume parameter as 40 / 100 = 0.4.
		assertEquals(0.4F, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0.001F);
		// Speaking with id u1 reports 5 and then 7, each with the utterance id as info.
		assertEquals(Arrays.asList("5:u1", "7:u1"), statuses);
		// Destroying the service shuts the engine down and sends 99 as its last status.
		controller.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(tts).isShutdown());
		assertEquals("99:Success", statuses.get(statuses.size() - 1));
	}

	@Test
	public void failedEngineOpensTheInstallScreen() {
		AppUtils.sendPreferences(app, english());
		TtsService service = sent();
		shadowOf(service.tts).getOnInitListener().onInit(TextToSpeech.ERROR);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, install.getAction());
		// The install screen is started from a context that is not an activity, which the platform
		// only allows with FLAG_ACTIVITY_NEW_TASK.
		assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void unknownDriverFallsBackToTheDefault() {
		PackageInfo engine = new PackageInfo();
		engine.packageName = "com.example.tts";
		// An empty PackageInfo with just the name is enough for the package manager to know the
		// driver.
		shadowOf(app.getPackageManager()).installPackage(engine);
		AppUtils.sendStringExtra(app, TtsService.DRIVER, "com.example.tts");
		TtsService service = sent();
		assertEquals("com.example.tts", service.settings.driver);
		// When the driver is accepted, the info of status 1 is the service's own toString.
		assertEquals("1:" + service, statuses.get(1));
		TextToSpeech first = service.tts;

		AppUtils.sendStringExtra(app, TtsService.DRIVER, "com.example.missing");
		sent();
		// A driver that is not installed falls back to null and is reported as 1:Unsuccess; the
		// old engine is shut down and replaced by a new one.
		assertNull(service.settings.driver);
		assertEquals("1:Unsuccess", statuses.get(statuses.size() - 1));
		assertTrue(shadowOf(first).isShutdown());
		assertNotSame(first, service.tts);
	}

	@Test
	public void rejectedVoiceReportsUnsuccess() {
		TtsService service = ready();
		AppUtils.sendStringExtra(app, TtsService.VOICE, "fra-FRA");
		sent();
		// Only status 3 is sent: French was never made available, so the voice is cleared and the
		// service is no longer ready.
		assertEquals(Arrays.asList("3:Unsuccess"), statuses);
		assertNull(service.settings.voice);
		assertFalse(service.isReady());
	}

	@Test
	public void silenceWithIdReportsSilencingThenSilenced() {
		ready();
		silence(null, 300);
		// A silence without an utterance id reports nothing, and it stays silent even after the
		// clock moves past its 300 ms below.
		assertTrue(statuses.isEmpty());
		silence("s1", 500);
		assertEquals(Arrays.asList("5:s1"), statuses);
		// Advances the looper clock by 500 ms, which runs the delayed end of the s1 silence and
		// reports 6.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(Arrays.asList("5:s1", "6:s1"), statuses);
	}

	@Test
	public void stopCancelsTheSilence() {
		TtsService service = ready();
		silence("s2", 1000);
		AppUtils.stopSpeaking(app);
		sent();
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		// The stop yields 6 with no info, and after the full 1000 ms no 6:s2 follows, so the
		// pending end of the silence no longer fires.
		assertEquals(Arrays.asList("5:s2", "6:null"), statuses);
		assertTrue(shadowOf(service.tts).isStopped());
	}

	@Test
	public void checkAndGetAnswer() {
		TtsService service = ready();
		AppUtils.sendBooleanExtra(app, TtsService.IS_INITIALIZED);
		sent();
		// IS_INITIALIZED is answered with status 13, with the service itself as info.
		assertEquals(Arrays.asList("13:" + service), statuses);
		// Gives the queue mode a known value for the QUEUE query below.
		AppUtils.sendIntExtra(app, TtsService.QUEUE, TextToSpeech.QUEUE_ADD);
		sent();
		ShadowTextToSpeech.addVoice(new Voice("en-us", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
		for (String what : new String[] { TtsService.QUEUE, TtsService.DRIVERS, TtsService.VOICES })
			start(new Intent(app, TtsService.class).setAction(TtsService.ACTION_GET).putExtra(what, true));
		assertEquals(TextToSpeech.QUEUE_ADD, data.get(0).getIntExtra(TtsService.QUEUE, -1));
		assertNotNull(data.get(1).getParcelableArrayListExtra(TtsService.DRIVERS));
		TtsService.EngineEntry voice = (TtsService.EngineEntry) data.get(2).getParcelableArrayListExtra(TtsService.VOICES).get(0);
		// For a Locale.US voice, the entry's name is the three-letter "eng-USA" and its label is
		// the Voice's own name "en-us".
		assertEquals("eng-USA en-us", voice.name + " " + voice.label);
	}
}
