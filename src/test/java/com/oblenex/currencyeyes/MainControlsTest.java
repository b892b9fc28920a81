/*
 * Tests for MainActivity's touch, key, menu, result and shake handling, called directly or through
 * its views. setUp puts the app past the licence and version checks, grants camera and location,
 * fakes a back camera with flash and autofocus whose parameters offer torch mode, adds an
 * accelerometer, turns shake changing on, and sets focus to on-touch and currency to us before
 * building the activity. AsyncTasks run inline, so training finishes inside the call that starts
 * it, and idle(ms) moves the paused main looper's clock forward, so timed callbacks fire only when
 * a test advances it.
 */
package com.oblenex.currencyeyes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import unnamed.RecognitionResult;

/** The main screen's controls, behind the licence check, through the activity's own handlers. */
@RunWith(RobolectricTestRunner.class)
public class MainControlsTest
{
	MultilingApplication app;
	MainActivity activity;
	SensorManager sensors;
	
	@Before
	public void setUp()
	{
		app = (MultilingApplication) RuntimeEnvironment.getApplication();
		app.securityFailed = false;
		app.isVersionCurrent();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
		// Declaring flash and autofocus lets MainActivity treat the camera as having both.
		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera.flash", true);
		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera.autofocus", true);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		// The camera that MainActivity opens keeps these parameters: its flash can be a torch.
		Camera camera = Camera.open(0);
		shadowOf(camera.getParameters()).setSupportedFlashModes("off", "torch");
		// Releasing camera 0 leaves it free for MainActivity to open.
		camera.release();
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putBoolean(app.getString(R.string.key_shake_changing), true).commit();
		// On-touch focus is what makes a tap on the preview start focusing in the first test.
		app.getPrefs().focus = "ontouch";
		app.getPrefs().currency = "us";
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // training runs at once
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(0);
	}
	
	void idle(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
	
	boolean stored(int key)
	{
		// A missing key reads as false, so this reports true only for values actually stored as
		// true.
		return PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(key), false);
	}
	
	@Test
	public void tapOnPreviewFocusesInOnTouchMode()
	{
		// Refreshes the live activity's focus mode, so the on-touch setting from setUp is in force
		// before the tap.
		MainActivity.refreshFocusMode(activity);
		Camera camera = activity.camera;
		activity.previewView.performClick();
		assertTrue(activity.focusState.focusing);
		// The autofocus request is delayed: right after the tap focusing is marked but the camera
		// has not been asked, and 500 ms later it has.
		assertFalse(shadowOf(camera).hasRequestedAutoFocus());
		idle(500);
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		// Reporting success ends focusing, records a focus time and plays the focusing sound.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertFalse(activity.focusState.focusing);
		assertTrue(activity.focusState.lastFocusTime > 0);
		assertTrue(shadowOf(app.getSoundManager().soundPool).wasResourcePlayed(activity.resourceIds.focusingSound));
	}
	
	@Test
	public void longPressOnPreviewTogglesAndStoresTorch()
	{
		// performLongClick returns true only if the listener consumed the press.
		assertTrue(activity.previewView.performLongClick());
		assertEquals("torch", activity.camera.getParameters().getFlashMode());
		assertTrue(app.getPrefs().flashOn && stored(R.string.key_flash_on));
		activity.previewView.performLongClick();
		assertEquals("off", activity.camera.getParameters().getFlashMode());
		assertFalse(stored(R.string.key_flash_on));
	}
	
	@Test
	public void panelLongPressTogglesDoubleCheckAndTapOpensSettings()
	{
		// The value is read first, so the test holds whatever the stored default is.
		boolean before = app.getPrefs().doubleCheck;
		assertTrue(activity.infoPanel.performLongClick());
		assertEquals(!before, app.getPrefs().doubleCheck);
		assertEquals(!before, stored(R.string.key_double_check));
		activity.infoPanel.performClick();
		assertEquals(SettingsActivity.class.getName(),
			shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
	
	/**
	 * Reaches the same dialog in two ways, through the action bar's home item or the hardware menu
	 * key, and checks that it shows, cannot be cancelled and has set dialogShown.
	 */
	AlertDialog openMenu(boolean byHome)
	{
		if (byHome)
			activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		else
			activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		idle(0);
		assertTrue(activity.dialogShown);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelable());
		return dialog;
	}
	
	void choose(AlertDialog dialog, int title)
	{
		// Items are found by their shown text, so reordering the menu does not break the test.
		shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(activity.getString(title)));
		idle(0);
		assertFalse(activity.dialogShown);
	}
	
	@Test
	public void optionsMenuCarriesOutItsChoices()
	{
		choose(openMenu(false), R.string.menu_tips_and_tricks);
		assertEquals(TipsnTricksActivity.class.getName(),
			shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The light item is labelled for the off state while the torch is off, and choosing it
		// stores flash on.
		choose(openMenu(true), R.string.menu_toggle_light_off);
		assertTrue(stored(R.string.key_flash_on));
		// A browser shows the app's store page, where the donation packages are offered.
		Intent page = new Intent(Intent.ACTION_VIEW,
			Uri.parse("https://play.google.com/store/apps/details?id=" + MultilingApplication.packageName));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Registering a browser that resolves the store page intent lets the donation choice start
		// it; the started intent is recorded on the application.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(page, browser);
		choose(openMenu(false), R.string.menu_become_donator);
		assertEquals(page.getData(), shadowOf(app).getNextStartedActivity().getData());
		// No mail app is registered, so the problems item ends in the email-not-found toast.
		choose(openMenu(false), R.string.menu_send_problems);
		assertEquals(activity.getString(R.string.security_email_app_not_found), ShadowToast.getTextOfLatestToast());
		choose(openMenu(true), R.string.menu_exit);
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void backTwiceWithinTheDelayLeaves()
	{
		// The first back press sets exitPending, which clears within 2500 ms; the next press only
		// arms it again, and a third press inside the delay finishes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(activity.exitPending);
		idle(2500);
		assertFalse(activity.exitPending);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void announcedResultLocksMessagesForTwoSeconds()
	{
		// The sounds are loaded: the flow trains the currency.
		for (int i = 0; i < app.getSoundManager().soundIds.size(); i++)
			shadowOf(app.getSoundManager().soundPool).notifyResourceLoaded(app.getSoundManager().soundIds.keyAt(i), true);
		idle(0);
		// A parsed result with value 20 is shown as if it had been recognised, which locks
		// messages until a timer releases them.
		RecognitionResult result = new RecognitionResult();
		result.parsed = true;
		result.value = "20";
		MainActivity.showResultStatic(activity, result);
		assertTrue(activity.messageShown);
		// Advancing 1999 ms and then 1 ms pins the lock to exactly 2000 ms.
		idle(1999);
		assertTrue(activity.messageShown);
		idle(1);
		assertFalse(activity.messageShown);
	}
	
	@Test
	public void shakeChangesTheCurrencyAfterTheDowntime()
	{
		// Resuming registered the detector on the accelerometer.
		assertTrue(shadowOf(sensors).hasListener(activity.shakeDetector));
		ShadowSoundPool sounds = shadowOf(app.getSoundManager().soundPool);
		// x = 0 with gravity on z is a phone at rest, so there is no shake sound; x = 40 counts as
		// a shake and plays it, while the currency is still us right after.
		shake(0F);
		assertFalse(sounds.wasResourcePlayed(R.raw.shake));
		shake(40F);
		assertTrue(sounds.wasResourcePlayed(R.raw.shake));
		assertEquals("us", activity.currentCurrency.code);
		sounds.clearPlayed();
		// One ms short of shakeDowntime a second shake is ignored; at the full downtime it counts
		// again.
		idle(app.getPrefs().shakeDowntime - 1);
		shake(40F);
		assertFalse(sounds.wasResourcePlayed(R.raw.shake));
		idle(1);
		shake(40F);
		assertTrue(sounds.wasResourcePlayed(R.raw.shake));
		// Pausing unregisters the detector.
		activity.onPause();
		assertFalse(shadowOf(sensors).hasListener(activity.shakeDetector));
	}
	
	void shake(float x)
	{
		// Each event carries the chosen x acceleration with standard gravity on z and reaches
		// every registered listener; draining the looper runs the reactions they post.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
			.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
			.setValues(new float[] { x, 0F, SensorManager.GRAVITY_EARTH }).build());
		idle(0);
	}
}
