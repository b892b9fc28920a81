/*
 * Robolectric tests that drive MainActivity's real recognition path. They grant permissions, fake
 * a back camera at 90 degrees, answer the speech service's voice-loaded status and the sound
 * pool's load callbacks, and hand surface callbacks to the preview so the camera starts. Frames
 * are built as NV21 buffers from the us bill images in assets and passed through the camera's
 * preview callback. Because training and recognition run on other threads, waitFor polls until the
 * activity's recognizing, processing or scanPending flag settles, and spoken() drains the started
 * services and keeps the texts of speak requests for comparison with the formatted result.
 */
package com.oblenex.currencyeyes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.hardware.Camera;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import unnamed.CurrencyPlural;
import unnamed.CurrencyRegistry;
import unnamed.IconUtils;
import unnamed.LocalBroadcaster;
import unnamed.LocationRunnable;
import unnamed.SoundManager;

/**
 * The main job behind the licence check: permissions, camera, location, speech step, sounds,
 * training from the currency's images and recognition of preview frames.
 */
@RunWith(RobolectricTestRunner.class)
public class RecognitionFlowTest
{
	private MultilingApplication app;
	private IconUtils prefs;
	/**
	 * Kept so tearDown can destroy the activity a test started; tests that destroy it themselves
	 * set it to null.
	 */
	private ActivityController<MainActivity> controller;
	
	@Before
	public void setUp()
	{
		app = (MultilingApplication) RuntimeEnvironment.getApplication();
		app.securityFailed = false;
		app.isVersionCurrent(); // the first start stores the version and opens the changes page
		prefs = app.getPrefs();
		prefs.speakMessage = true;
		prefs.speakOnlyResult = false;
		// Every message is spoken and double check is on, so tests can see both low-confidence
		// paths.
		prefs.doubleCheck = true;
		prefs.currency = "us";
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
	}
	
	@After
	public void tearDown()
	{
		// Unregisters the activity from the app-wide LocalBroadcaster.
		if (controller != null)
			controller.pause().stop().destroy();
	}
	
	private MainActivity start()
	{
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return answer(controller.get());
	}
	
	/** The speech service and the sound pool answer as they do on a device; the preview appears. */
	private MainActivity answer(MainActivity activity)
	{
		// The status goes through LocalBroadcaster, the channel the activity registered on, so it
		// sees the voice as loaded.
		LocalBroadcaster.getInstance(app).send(new Intent(TtsService.ACTION_STATUS)
			.putExtra(TtsService.STATUS, TtsService.TTS_STATUS_VOICE_LOADED).putExtra(TtsService.INFO, "Success"));
		SoundManager sounds = app.getSoundManager();
		// Every sound the manager queued is reported as loaded, so waits on sound loading end.
		for (int i = 0; i < sounds.soundIds.size(); i++)
			shadowOf(sounds.soundPool).notifyResourceLoaded(sounds.soundIds.keyAt(i), true);
		shadowOf(Looper.getMainLooper()).idle();
		// The preview surface appears: the camera previews into it and hands frames to the activity.
		for (SurfaceHolder.Callback callback : shadowOf(activity.previewView).getFakeSurfaceHolder().getCallbacks())
		{
			// surfaceCreated and then surfaceChanged with the activity's own preview size follow
			// the order Android uses when a surface appears.
			callback.surfaceCreated(activity.surfaceHolder);
			callback.surfaceChanged(activity.surfaceHolder, 0, activity.previewWidth, activity.previewHeight);
		}
		return activity;
	}
	
	private void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Polls up to 400 times at 25 ms, about 10 seconds, draining the main looper each time so
		// results posted from worker threads are delivered; the final assertion fails if the
		// condition never came true.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
	
	/** An NV21 preview frame whose Y plane shows the left part of a bill image, or noise. */
	private byte[] frame(MainActivity activity, String image, int percent) throws Exception
	{
		int width = activity.previewWidth, height = activity.previewHeight;
		// NV21 holds a full-size Y plane and a half-size interleaved VU plane, so the buffer is
		// width*height*3/2 bytes; 640x480, for example, gives 460800.
		byte[] frame = new byte[width * height * 3 / 2];
		if (image == null)
		{
			// A fixed seed makes the noise frame the same on every run.
			new Random(7).nextBytes(frame);
			return frame;
		}
		// 128 sets the background luma and both chroma channels to their middle value.
		Arrays.fill(frame, (byte) 128);
		BufferedImage bill = ImageIO.read(new File("src/main/assets/us/" + image));
		int left = (width - bill.getWidth()) / 2, top = (height - bill.getHeight()) / 2;
		// Only the first percent of each row's columns is copied: percent 30 on a 200-pixel-wide
		// bill copies x from 0 to 59.
		for (int y = 0; y < bill.getHeight(); y++)
			for (int x = 0; x < bill.getWidth() * percent / 100; x++)
			{
				int rgb = bill.getRGB(x, y);
				// Luma from RGB with the BT.601 weights, after shifting each channel out of the
				// packed int.
				frame[(top + y) * width + left + x] = (byte) (0.299 * (rgb >> 16 & 255) + 0.587 * (rgb >> 8 & 255) + 0.114 * (rgb & 255));
			}
		return frame;
	}
	
	/** Let the camera deliver a frame and wait for its recognition. */
	private void scan(MainActivity activity, byte[] frame) throws Exception
	{
		// The bytes arrive as if the camera had produced them; recognition then runs off the main
		// thread, so the wait is for recognizing to clear.
		shadowOf(activity.camera).invokePreviewCallback(frame);
		waitFor(() -> !activity.recognizing);
	}
	
	/** The texts sent to the speech service since the last call. */
	private List<String> spoken()
	{
		List<String> texts = new ArrayList<>();
		// Each intent is removed as it is returned, so a call sees only what was started since the
		// previous one.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
			if (TtsService.ACTION_SPEAK.equals(intent.getAction()))
				texts.add(intent.getStringExtra(TtsService.TEXT));
		return texts;
	}
	
	private String result(String value, boolean front)
	{
		// The expected phrase: the value, the us currency sign in the plural form for that number,
		// and the front or back label.
		return app.getString(R.string.output_result, value,
			app.getResources().getQuantityString(R.plurals.currency_sign_us, Integer.parseInt(value)),
			front ? prefs.billSideLabels.frontLabel : prefs.billSideLabels.backLabel);
	}
	
	@Test
	public void trainedBillIsSpokenAndUntrainedFrameKeepsScanning() throws Exception
	{
		MainActivity activity = start();
		// scanPending becomes true once training is done and the activity waits for frames.
		waitFor(() -> activity.scanPending);
		assertEquals("us", activity.currentCurrency.code);
		assertTrue(shadowOf(activity.camera).isPreviewing());
		// The frame buffer holds width*height*17/8 bytes, more than one NV21 frame of
		// width*height*3/2.
		assertEquals(activity.previewWidth * activity.previewHeight * 17 / 8, activity.frameBuffer.length);
		// Discards the start-up speech, so later checks see only results.
		spoken();
		
		scan(activity, frame(activity, "us20ffull_pic.png", 100));
		assertTrue(spoken().contains(result("20", true)));
		scan(activity, frame(activity, "us5bfull_pic.png", 100));
		assertTrue(spoken().contains(result("5", false)));
		
		// Noise matches no bill: nothing is spoken and the panel keeps its scanning description.
		scan(activity, frame(activity, null, 0));
		assertTrue(spoken().isEmpty());
		assertEquals(app.getString(R.string.scanning, activity.currentCurrency.description),
			activity.infoPanel.getContentDescription().toString());
	}
	
	@Test
	public void lowConfidenceNeedsASecondLookOnlyWithDoubleCheck() throws Exception
	{
		MainActivity activity = start();
		waitFor(() -> activity.scanPending);
		spoken();
		
		// The left 30% of the bill matches with less than 70% confidence.
		byte[] part = frame(activity, "us20ffull_pic.png", 30);
		// The recogniser answers as value and side, a comma and a confidence: 20f with two digits
		// whose first is 1 to 6, that is 10 to 69.
		assertTrue(activity.nvRecognize(activity.previewWidth, activity.previewHeight, part).matches("20f,[1-6]\\d"));
		// With double check on, a first low-confidence result is only remembered, and the same
		// result seen again is spoken.
		scan(activity, part);
		assertTrue(spoken().isEmpty());
		scan(activity, part);
		assertTrue(spoken().contains(result("20", true)));
		
		prefs.doubleCheck = false;
		// Clearing recentResults removes the earlier sighting, showing that without double check
		// one low-confidence match is enough.
		activity.recentResults.clear();
		scan(activity, part);
		assertTrue(spoken().contains(result("20", true)));
	}
	
	@Test
	public void deniedCameraIsAskedForAndTheGrantGoesOn() throws Exception
	{
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// With the camera denied the activity opens no camera and asks for that permission alone.
		assertNull(activity.camera);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.CAMERA }, request.requestedPermissions);
		
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// The grant comes first so the activity's own check passes; then the result callback is
		// replayed with 0, PERMISSION_GRANTED.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { 0 });
		answer(activity);
		waitFor(() -> activity.scanPending);
		assertTrue(shadowOf(activity.camera).isPreviewing());
	}
	
	@Test
	public void locationWithoutAddressFallsBackToTheDefaultCurrency() throws Exception
	{
		prefs.currency = "default";
		Location location = new Location(LocationManager.PASSIVE_PROVIDER);
		location.setLatitude(40.7);
		location.setLongitude(-74.0);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
			.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location);
		// Robolectric's geocoder finds no address for it.
		
		MainActivity activity = start();
		waitFor(() -> activity.scanPending);
		// locationReady shows a location was found; detectedLocation stays null because no address
		// came back, and the currency falls back to us.
		assertTrue(activity.locationReady);
		assertNull(activity.detectedLocation);
		assertEquals("us", activity.currentCurrency.code);
		
		// A pause cancels the focus and releases the camera; the resume detects again and scans.
		Camera camera = activity.camera;
		SoundManager sounds = app.getSoundManager();
		controller.pause();
		// The pause must have cancelled the pending autofocus on the camera it held.
		assertFalse(shadowOf(camera).hasRequestedAutoFocus());
		controller.resume();
		// The resume opens the camera again, so the fake services and the surface must answer once
		// more.
		answer(activity);
		waitFor(() -> activity.scanPending);
		
		controller.pause().stop().destroy();
		controller = null;
		// Destroying the activity releases the sound manager's player and pool, leaving both null.
		assertNull(sounds.mediaPlayer);
		assertNull(sounds.soundPool);
	}
	
	@Test
	public void failedTrainingMakesTheEarlierCurrencyTrainAgain() throws Exception
	{
		MainActivity activity = start();
		waitFor(() -> activity.scanPending);
		// A listed module whose package is gone by the time it trains.
		prefs.getRegistry().entries.add(new CurrencyRegistry.CurrencyEntry("gb", "British pound", 'a'));
		CurrencyPlural gone = prefs.getCurrency("us");
		// The us currency object is reused with its code changed to gb, giving a currency that is
		// listed but has nothing to load.
		gone.code = "gb";
		activity.selectCurrency(gone);
		waitFor(() -> !activity.processing);
		assertEquals(app.getString(R.string.loading_failed), activity.infoPanel.getContentDescription().toString());
		
		// Selecting us again trains it afresh, and its bill is then recognised, so the failed load
		// left nothing in the way.
		activity.selectCurrencyByName("us");
		waitFor(() -> activity.scanPending);
		spoken();
		scan(activity, frame(activity, "us20ffull_pic.png", 100));
		assertTrue(spoken().contains(result("20", true)));
	}
	
	@Test
	public void noLocationSaysDetectingFailed()
	{
		prefs.currency = "default"; // and no provider knows a location
		MainActivity activity = start();
		assertFalse(activity.locationReady);
		assertEquals(app.getString(R.string.detecting_failed), activity.infoPanel.getContentDescription().toString());
	}
	
	@Test
	public void missingModuleIsOfferedAndRefusalTrainsTheDefault() throws Exception
	{
		prefs.currency = "default";
		MainActivity activity = start();
		// The location helper hands on a British address.
		Address address = new Address(Locale.ENGLISH);
		address.setCountryCode("GB");
		// Posting a LocationRunnable on the tracker's handler delivers the address as the location
		// helper does.
		activity.locationTracker.handler.post(new LocationRunnable(activity.locationTracker, address));
		shadowOf(Looper.getMainLooper()).idle();
		
		assertEquals("gb", activity.detectedLocation);
		assertTrue(activity.dialogShown);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// Refusing the offered module makes the activity train the default currency, us.
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> activity.scanPending);
		assertFalse(activity.dialogShown);
		assertEquals("us", activity.currentCurrency.code);
	}
	
	@Test
	public void imageNotNamedByTheRuleIsSkipped() throws Exception
	{
		// A stray image in the currency's assets folder, beside the bills.
		File extra = new File(app.getCacheDir(), "extra.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(extra)))
		{
			zip.putNextEntry(new ZipEntry("assets/us/us20front.png"));
			zip.write(Files.readAllBytes(new File("src/main/assets/us/us20ffull_pic.png").toPath()));
		}
		AssetManager assets = app.getAssets();
		ApkAssets[] original = assets.getApkAssets();
		// addAssetPath layers the extra apk over the app's assets, so listing the us folder
		// includes the stray file.
		assets.addAssetPath(extra.getPath());
		try
		{
			MainActivity activity = start();
			waitFor(() -> !activity.processing);
			// Trained images are copied into the private OpenCV_data directory, so its contents
			// show which files were taken.
			File data = activity.getDir("OpenCV_data", Context.MODE_PRIVATE);
			assertTrue(new File(data, "us20ffull_pic.png").exists());
			assertFalse(new File(data, "us20front.png").exists());
			// Not every file of the folder was trained, so the load counts as failed.
			assertFalse(activity.scanPending);
			assertEquals(app.getString(R.string.loading_failed), activity.infoPanel.getContentDescription().toString());
		}
		finally
		{
			// Restores the original asset set, so the extra apk does not carry over into other
			// tests.
			assets.setApkAssets(original, true);
		}
	}
}
