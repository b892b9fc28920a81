package com.oblenex.currencyeyes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.FileProvider;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblenex.security.Security;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import unnamed.SupportActionBar;
import unnamed.ActivityReceiver;
import unnamed.AppUtils;
import unnamed.BackPressReset;
import unnamed.LocalBroadcaster;
import unnamed.CurrencyPlural;
import unnamed.CurrencyRegistry;
import unnamed.FocusListener;
import unnamed.FocusReset;
import unnamed.FocusState;
import unnamed.HostActivity;
import unnamed.IconUtils;
import unnamed.LocationHelper;
import unnamed.Listeners;
import unnamed.MainActivityRef;
import unnamed.MessageReset;
import unnamed.ModuleInstaller;
import unnamed.OptionsMenu;
import unnamed.PackageNames;
import unnamed.PermissionCallback;
import unnamed.PermissionCheck;
import unnamed.PermissionRationale;
import unnamed.PlaybackListener;
import unnamed.CurrencyDatabase;
import unnamed.RecognitionResult;
import unnamed.ResourceIds;
import unnamed.LocaleHelper;
import unnamed.ShakeDetector;
import unnamed.ShakeListener;
import unnamed.SoundManager;
import unnamed.StringUtils;
import unnamed.UiListener;

/**
 * This is the main activity that user usually starts it at first and the most.
 * 
 * It determines the location and uses the camera for currency recognition step.
 */
public class MainActivity extends HostActivity implements View.OnClickListener, View.OnLongClickListener,
	Camera.PreviewCallback, Camera.AutoFocusCallback, LocationHelper.LocationCallback
{
	/**
	 * The OpenCV native entry-point methods.
	 */
	public native void nvInitialize();
	public native void nvFinalizeTraining();
	public native void nvTrainImage(String label, String filePath);
	public native void nvResetTrainedDatabase();
	public native String nvRecognize(int width, int height, byte[] gray);
	
	static
	{
		// Runs when the class loads, before any native method can be called. A missing library
		// fails the class load.
		System.loadLibrary("oblenex_wallet");
	}
	
	/** Main view components. */
	public SurfaceHolder surfaceHolder;
	public SurfaceView previewView;
	public TextView infoPanel;
	
	/** The menu dialog manager instance. */
	public OptionsMenu optionsMenu;
	
	/** The collection of items to show within the options-menu. */
	public ArrayList<OptionsMenu.Item> menuItems = new ArrayList<>();
	
	/** The module installer instance. */
	public ModuleInstaller moduleInstaller;
	
	/** Determine whether any dialog is shown or not. */
	public boolean dialogShown = false;
	
	/** The active application context. */
	public Context appContext;
	
	/** The resources identifiers collection. */
	public ResourceIds resourceIds = new ResourceIds();
	
	/** Determines if currency module and sounds are loaded or not. */
	public boolean scanReady = false;
	
	/** The location services manager instance. */
	public LocationHelper locationTracker = null;
	
	/** The currency location that is detected or is null otherwise. */
	public String detectedLocation = null;
	
	/** Determines if location detection step is done or not. */
	public boolean locationReady = false;
	
	/** The shake detector instance for accelerometer events. */
	public ShakeDetector shakeDetector = null;
	
	/** The Handler for UI-thread areas. */
	public Handler handler = new Handler();
	
	/** The permissions collector instance. */
	public Listeners permissionHelper = null;
	
	/** The flag that alternates before each update. */
	public boolean blinkState = true;
	
	/** The flag indicating that user wants to exit from activity or not. */
	public boolean exitPending = false;
	
	/** The camera instance and its properties. */
	public Camera camera = null;
	/**
	 * Stays -1 until onCreate selects a camera.
	 */
	public int cameraId = -1;
	
	/** The focusing state for manual focus requests and during recognition step. */
	public FocusState focusState = new FocusState();
	
	/** The display rotation and display resolution members. */
	public int displayRotation = 0;
	public int displayWidth = 0, displayHeight = 0;
	
	/** The preview frame size. */
	public int previewWidth = 0, previewHeight = 0;
	
	/**
	 * The recent results data-store.<br>
	 * It is used to track recognition results carefully, for each frame.
	 */
	public ArrayList<RecognitionResult> recentResults = new ArrayList<>();
	
	/** The preview frame buffer. */
	public byte[] frameBuffer = null;

	/**
	 * The recognition lock-state.<br>
	 * This flag prevents successive calls during an ongoing asynchronous tasks.
	 */
	public boolean recognizing = false;
	
	/** The currently trained currency. */
	public CurrencyPlural currentCurrency = null;
	
	/**
	 * The processing lock-state.<br>
	 * It prevents the UI from running during a task and while the application must notify some messages.
	 */
	public boolean processing = false;
	
	/** The flag indicating that preview frames are scanned for currency. */
	public boolean scanPending = false;
	
	/** The application broadcast receiver. */
	public BroadcastReceiver receiver = null;
	
	/** The speech engine activation. */
	public boolean speechActive = false;
	
	/**
	 * The message lock-state.<br>
	 * It prevents UI speech messages to create overlapping factors.
	 */
	public boolean messageShown = false;
	
	/** Determines if the speech engine step is done or not. */
	public boolean speechReady = false;
	
	public MainActivity()
	{
		// The menu and installer dialogs are not cancelable, so dismissing one has to go through
		// its own listener.
		OptionsMenu menu = new OptionsMenu();
		menu.setCancelable(false);
		optionsMenu = menu;
		
		ModuleInstaller installer = new ModuleInstaller();
		installer.setCancelable(false);
		moduleInstaller = installer;
	}

	/** The worker class to parse currency values, to run OpenCV functions and etc. */
	private class RecognitionTask extends AsyncTask
	{
		@Override
		public Object doInBackground(Object[] objects)
		{
			RecognitionResult result = new RecognitionResult();
			
			if (frameBuffer == null || frameBuffer.length == 0)
				return result;
			
			// Call JNI method for native operations.
			String details = nvRecognize(previewWidth, previewHeight, frameBuffer);
			
			// Reset the result to the default not-parsed state.
			result.parsed = false;
			result.front = false;
			result.confidence = 0;
			result.value = "0";
			
			// Parse the result, formatted as "<value><f|b>,<confidence>".
			if (details == null || details.isEmpty())
				return result;
			// The limit of -1 keeps trailing empty fields. For "20f,85" this gives value "20",
			// confidence 85 and the front side. For "5b,40" it gives value "5", confidence 40 and
			// the back side.
			String[] items = details.split(",", -1);
			if (items.length >= 2)
			{
				result.value = items[0];
				result.confidence = AppUtils.parseIntOrDefault(items[1], 0);
				// Without an 'f' or 'b' suffix the result returns with parsed still false, even
				// though value and confidence were already overwritten from the split.
				if (result.value.endsWith("f"))
					result.front = true;
				else if (result.value.endsWith("b"))
					result.front = false;
				else
					return result;
				result.parsed = true;
				// Strips the one-character side marker, so "20f" becomes "20".
				result.value = result.value.substring(0, result.value.length() - 1);
			}
			
			return result;
		}
		
		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
			
			// Prevent successive calls until the task ends.
			recognizing = true;
		}
		
		@Override
		public void onPostExecute(Object object)
		{
			RecognitionResult result = (RecognitionResult) object;
			super.onPostExecute(result);
			
			// Prepare the result for showing through A11Y messages.
			if (((MultilingApplication) getApplication()).getPrefs().doubleCheck)
			{
				if (result.isValid() && result.confidence > 10)
				{
					// Preserve some latest recognition results to compare the recent with.
					if (recentResults.size() > 4)
						recentResults.remove(0);
					recentResults.add(result);
					
					// Low-confidence results must be seen more than once among the recent ones.
					if (result.confidence < 70)
					{
						int counted = 0;
						for (RecognitionResult recentResult : recentResults)
						{
							if (result.value.equals(recentResult.value))
								counted++;
						}
						// The count includes the result just added. A value of 1 therefore means
						// none of the up-to-four earlier results agreed. For example, a
						// 50%-confidence "20" is shown only if another "20" is among the recent
						// results.
						if (counted <= 1)
							result = new RecognitionResult();
					}
					
					MainActivity.showResultStatic(MainActivity.this, result);
				}
				else
					MainActivity.showResultStatic(MainActivity.this, new RecognitionResult());
			}
			else
			{
				// Without double-check, a single frame above 10 is announced directly, with no
				// history kept.
				if (result.confidence > 10)
					MainActivity.showResultStatic(MainActivity.this, result);
				else
					MainActivity.showResultStatic(MainActivity.this, new RecognitionResult());
			}
			
			// Retrieve preview buffer to use it again.
			if (camera != null)
				camera.addCallbackBuffer(frameBuffer);
			
			// Clearing the lock last lets onPreviewFrame start the next task only after the buffer
			// is requeued.
			recognizing = false;
		}
	}
	
	/** The worker class to load and parse specified currency module and data. */
	private class TrainingTask extends AsyncTask
	{
		/**
		 * The currently activated currency instance.
		 */
		public CurrencyPlural targetCurrency = null;
		
		@Override
		public Object doInBackground(Object[] objects)
		{
			// Do nothing in case of `null` or `invalid` currency specified.
			if (targetCurrency == null || targetCurrency.isInvalid())
				return -1;
			
			Integer result = -1;
			// A version of 10 or lower returns 0, which onPostExecute turns into the "update
			// currency" prompt instead of a load failure.
			if (targetCurrency.version <= 10)
			{
				// Invalid currency or version found.
				result = 0;
			}
			else if (currentCurrency != null && !currentCurrency.isInvalid() && currentCurrency.equals(targetCurrency))
			{
				// Currency is loaded before.
				result = 1;
			}
			else // Proceed to load specified currency data.
			{
				try
				{
					// Prepare native operations.
					nvResetTrainedDatabase();
					
					String label = targetCurrency.code;
					int imagesCount = 0, samplesCount = 0;
					
					// Prepare and retrieve assets from module package or from the application itself.
					AssetManager assetManager = null;
					CurrencyRegistry.CurrencyEntry entry = ((MultilingApplication) getApplication()).getPrefs().getRegistry().find(label);
					// 'a' reads the assets of a separately installed module package and 'i' reads
					// this application's own assets. Any other source type, or no registry entry,
					// leaves assetManager null.
					if (entry != null && 'a' == entry.sourceType)
						assetManager = getPackageManager().getResourcesForApplication(PackageNames.forCurrency(label)).getAssets();
					else if (entry != null && 'i' == entry.sourceType)
						assetManager = getAppContext(MainActivity.this).getAssets();
					
					// For all assets within specified path, try to train found images.
					String[] assets = assetManager.list(label);
					samplesCount = assets != null ? assets.length : 0;
					if (samplesCount > 0)
					{
						for (int i = 0; i < samplesCount; i++)
						{
							// Check for an expected file name.
							String item = assets[i];
							// Accepted names are the label, digits with an optional decimal part,
							// a side letter, then "full_pic". For example "ABC20ffull_pic.jpg" or
							// "ABC0.5bfull_pic.png".
							if (!item.matches("^" + label + "\\d+(\\.\\d+)?[bf]full_pic.*"))
								continue;
							
							// Find the first side marker ('f' for front, 'b' for back) after the label.
							int indexF = item.indexOf("f", label.length());
							int indexB = item.indexOf("b", label.length());
							// Any name that passed the pattern above contains the 'f' of
							// "full_pic", so indexF is never -1 for it.
							if (indexF == -1 && indexB == -1)
								continue;
							
							// Whichever marker comes first after the value becomes the end of
							// pureLabel, and the marker itself is included.
							indexF = (indexB != -1 && indexB < indexF) ? indexB : indexF;
							String pureLabel = item.substring(label.length(), indexF + 1);
							
							String filePath = copyAssetStatic(MainActivity.this, assetManager, label, item);
							if (pureLabel == null || filePath == null || pureLabel.isEmpty() || filePath.isEmpty())
								continue;
							
							nvTrainImage(pureLabel, filePath);
							imagesCount++;
						}
					}
					
					// Complete and finalize the training process.
					nvFinalizeTraining();
					
					// Check the result and indicate whether all images are loaded or not.
					if (imagesCount > 0 && imagesCount == samplesCount)
						result = 1;
				} catch (Exception ex) { }
			}
			
			return result;
		}
		
		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
			processing = true;
			
			// Disable focus aspects during the loading and training steps.
			focusState.unavailable = true;
			
			// Collect some locale details to inspect them.
			StringBuilder logBuffer = StringUtils.newBuilder("[Locale]\tLocation: ");
			logBuffer.append(detectedLocation) // currency location
				.append(", Language: ").append(LocaleHelper.language); // system language
			((MultilingApplication) getApplication()).getSecurity().appendLog(logBuffer.toString());
			
			// Prepare to load the currency module.
			((MultilingApplication) getApplication()).getPrefs().getRegistry().selectedIndex = -1;
			String message = getString(R.string.loading);
			if (targetCurrency != null && !targetCurrency.isInvalid())
				message = getString(R.string.loading_currency, targetCurrency.description);
			infoPanel.setContentDescription(message);
			speakStatic(MainActivity.this, message);
		}
		
		@Override
		public void onPostExecute(Object object)
		{
			Integer result = (Integer) object;
			super.onPostExecute(result);
			
			// Log entry to store the result.
			StringBuilder logBuffer = StringUtils.newBuilder("[Currency]\t");
			logBuffer.append(targetCurrency.toString());
			
			// Use the result to either load successfully, failed or request to update the application.
			int assetIndex = ((MultilingApplication) getApplication()).getPrefs().getRegistry().indexOf(targetCurrency.code);
			// Success also requires the currency code to have a valid registry index. Otherwise a
			// result of 1 falls through every branch, and scanning stays off with only the log
			// written.
			if (result == 1 && ((MultilingApplication) getApplication()).getPrefs().getRegistry().isValidIndex(assetIndex)) // Loaded successfully.
			{
				currentCurrency = targetCurrency;
				logBuffer.append("\t(*)");
				scanPending = true;
				
				String message = targetCurrency != null ? getString(R.string.scanning, targetCurrency.description) :
					getString(R.string.loading_failed);
				infoPanel.setContentDescription(message);
				speakStatic(MainActivity.this, message);
				
				((MultilingApplication) getApplication()).getSoundManager().playSound(resourceIds.startupSound);
			}
			else if (result == -1) // Failed to load the module.
			{
				logBuffer.append("\t(!)");
				scanPending = false;
				// The trained database may have been reset, so no currency stays loaded.
				currentCurrency = null;
				
				String message = getString(R.string.loading_failed);
				infoPanel.setContentDescription(message);
				speakStatic(MainActivity.this, message);
			}
			else if (result == 0) // Prompt user to update the application.
			{
				logBuffer.append("\t(?)");
				scanPending = false;
				
				String message = getString(R.string.update_currency);
				infoPanel.setContentDescription(message);
				speakStatic(MainActivity.this, message);
			}
			((MultilingApplication) getApplication()).getSecurity().appendLog(logBuffer.toString());
			
			// Enable focus and release the locked states.
			focusState.unavailable = !focusState.isEnabled();
			processing = false;
			
			// Reset shake event to prevent some successive events.
			shakeDetector.resetDetector();
		}
		
		public TrainingTask(CurrencyPlural currency)
		{
			targetCurrency = currency;
			// Frames are ignored from construction until training finishes, because onPreviewFrame
			// checks scanPending.
			scanPending = false;
		}
	}
	
	/** The surface view callback for camera functions and states. */
	private class SurfaceCallback implements SurfaceHolder.Callback
	{
		@Override
		public void surfaceCreated(SurfaceHolder surfaceHolder)
		{
			try
			{
				// Pass preview-frames through the surface holder.
				camera.setPreviewDisplay(MainActivity.getSurfaceHolder(MainActivity.this));
			}
			catch (Exception ex)
			{
				if (camera != null)
					camera.release();
				camera = null;
			}
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
		{
			try
			{	
				// Start the preview and attach the preview callback provider.
				camera.startPreview();
				// The frame callback is attached after the preview starts, using the preview size
				// chosen when the camera was opened.
				attachFrameCallback(MainActivity.this);
			}
			catch (Exception ex) { }
		}
		@Override
		public void surfaceDestroyed(SurfaceHolder surfaceHolder)
		{
			try
			{
				// Remove preview callback and stop the preview.
				detachFrameCallback(MainActivity.this);
				camera.stopPreview();
			}
			catch (Exception ex) { }
		}
	}
	
	/**
	 * Get a proper color compat value for current application.
	 * @param context the current {@link Context} object or null.
	 * @param resId an R-value of specified color object.
	 * @return the encoded ARGB integer value of selected color or 0.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public final int getColorCompat(Context context, int resId)
	{
		if (context == null || resId <= 0)
			return 0;
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return context.getResources().getColor(resId);
		else
			return context.getResources().getColor(resId, context.getTheme());
	}
	
	/**
	 * Refresh and reset focus states for the UI element to use.
	 * @param activity the instance of {@link MainActivity} to update.
	 */
	public static void refreshFocusMode(MainActivity activity)
	{
		activity.focusState.setMode(((MultilingApplication) activity.getApplication()).getPrefs().focus);
		activity.focusState.unavailable = !activity.focusState.isEnabled();
	}
	
	/**
	 * Show an output speech or an accessibility message for the user to hear it.
	 * @param activity the instance of {@link MainActivity} to update.
	 * @param message the value message to show or an empty string.
	 */
	public static void announceText(MainActivity activity, String message)
	{
		activity.infoPanel.setContentDescription(message);
		
		// Speak it or let the Accessibility Service announce it.
		if (!((MultilingApplication) activity.getApplication()).getPrefs().speakMessage ||
			((MultilingApplication) activity.getApplication()).getPrefs().speakOnlyResult || !activity.speechActive)
		{
			activity.infoPanel.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
		}
		else
		{
			// QUEUE_FLUSH drops any speech still queued, so the newest message interrupts the
			// previous one.
			AppUtils.speakText(activity.appContext, message, Security.hashString(message), TextToSpeech.QUEUE_FLUSH);
		}
	}
	
	/**
	 * Get the application context for a given {@link MainActivity} object.
	 * @param activity an instance of {@link MainActivity}.
	 * @return an instance of {@link Context} or null.
	 */
	public static Context getAppContext(MainActivity activity)
	{
		return activity.appContext;
	}
	
	/**
	 * Set a {@link Camera} reference for a given {@link MainActivity} object.
	 * @param activity an instance of {@link MainActivity} to update.
	 * @param camera an instance of {@link Camera} to be set or null.
	 * @return the instance of {@link Camera} is set or null.
	 */
	public static Camera setCamera(MainActivity activity, Camera camera)
	{
		activity.camera = camera;
		
		return camera;
	}
	
	/**
	 * Prepare and initialize required steps, attach a {@link Camera} object for current activity.
	 * @param activity an instance of {@link MainActivity} to update.
	 */
	public static void openCamera(MainActivity activity)
	{
		// Try to load the camera with requested ID.
		if (activity.permissionHelper.hasPermission(Manifest.permission.CAMERA) && activity.camera == null)
		{
			try
			{
				// Any failure to open or configure the camera leaves the field null, so a later
				// call can try again.
				activity.camera = Camera.open(activity.cameraId);
				refreshFocusMode(activity);
				activity.configureCamera();
				
				activity.updatePreviewSize(false);
				activity.previewView.setVisibility(View.VISIBLE);
			}
			catch (Exception ex)
			{
				activity.camera = null;
			}
		}
	}
	
	/**
	 * Request auto-focus operation from the camera.
	 * @param activity an instance of {@link MainActivity} to update.
	 */
	public static void requestFocusStatic(MainActivity activity)
	{
		activity.requestFocus();
	}
	
	/**
	 * Activate and attach the frame-callback for the camera.
	 * @param activity an instance of {@link MainActivity} to update.
	 */
	public static void attachFrameCallback(MainActivity activity)
	{
		if (activity.camera != null)
		{
			// Allow the application to get camera-frames and update native objects.
			Camera.Parameters parameters = activity.camera.getParameters();
			parameters.setPreviewFormat(ImageFormat.NV21);
			activity.camera.setParameters(parameters);
			// The buffer holds previewWidth * previewHeight * 17 / 8 bytes. For 640x480 that is
			// 652800 bytes, more than the 460800 bytes (w * h * 3 / 2) of an NV21 frame. The
			// camera only fills buffers that are at least one frame long, so this must run after
			// updatePreviewSize has set the preview dimensions. With both still 0 the buffer is
			// empty.
			activity.frameBuffer = new byte[activity.previewWidth * activity.previewHeight * 17 / 8];
			activity.camera.addCallbackBuffer(activity.frameBuffer);
			activity.camera.setPreviewCallbackWithBuffer(activity);
			
			activity.recognizing = false;
		}
	}
	
	/**
	 * Deactivate and detach the frame-callback for the camera.
	 * @param activity an instance of {@link MainActivity} to update.
	 */
	public static void detachFrameCallback(MainActivity activity)
	{
		if (activity.camera != null)
		{
			// Remove access to get camera-frames and update native objects.
			activity.camera.setPreviewCallbackWithBuffer(null);
			activity.frameBuffer = null;
		}
	}
	
	/**
	 * Detect the location and continue the module loader actions.<br>
	 * It disables or enables other tasks for related sections of the application.
	 * @param activity the instance of {@link MainActivity} to update.
	 */
	public static void startLocationDetection(MainActivity activity)
	{
		// When a manual location is selected or a location is detected before, proceed with it.
		if (!"default".equals(((MultilingApplication) activity.getApplication()).getPrefs().currency) || activity.detectedLocation != null)
		{
			activity.locationReady = true;
			
			// Follow next tasks of the application flow.
			activity.tryRecognizeCurrency();
			
			return;
		}
		
		// Try to activate the location services, one provider after another.
		activity.locationReady = false;
		boolean detectable = false;
		if (activity.permissionHelper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
		{
			LocationHelper tracker = activity.locationTracker;
			if (tracker != null)
			{
				detectable = true;
				// A Thread can be started only once, so a later call on the same tracker reuses
				// the running thread.
				if (tracker.locationManager == null)
					detectable = false;
				else
				{
					tracker.paused = false;
					if (tracker.handlerThread.getState() == Thread.State.NEW)
						tracker.handlerThread.start();
					// Providers are tried in order: passive, then network, then gps. Each requests
					// updates at most every 1000 ms or 10 m, delivered on the tracker's thread
					// looper.
					tracker.locationManager.requestLocationUpdates("passive", 1000L, 10.0F, tracker, tracker.handlerThread.getLooper());
					tracker.requestLastKnownLocation("passive");
					if (!tracker.isAvailable())
					{
						tracker.locationManager.requestLocationUpdates("network", 1000L, 10.0F, tracker, tracker.handlerThread.getLooper());
						tracker.requestLastKnownLocation("network");
						if (!tracker.isAvailable())
						{
							tracker.locationManager.requestLocationUpdates("gps", 1000L, 10.0F, tracker, tracker.handlerThread.getLooper());
							tracker.requestLastKnownLocation("gps");
							detectable = tracker.isAvailable();
						}
					}
				}
				
				// On success nothing is spoken here. The flow continues in onLocationResult.
				if (detectable)
				{
					String message = activity.getString(R.string.detecting_location);
					
					// The location detector continues in its callback.
					activity.infoPanel.setContentDescription(message);
				}
			}
		}
		
		// On failure locationReady stays false, so tryRecognizeCurrency will not proceed until
		// location is retried.
		if (!detectable)
		{
			activity.shakeDetector.resetDetector();
			String message = activity.getString(R.string.detecting_failed);
			
			activity.infoPanel.setContentDescription(message);
			activity.speak(message);
		}
	}
	
	/**
	 * Try to start the speech engine and continue the module loader actions.<br>
	 * It disables or enables other tasks for related sections of the application.
	 * @param activity the instance of {@link MainActivity} to update.
	 */
	public static void startVoicePrompt(MainActivity activity)
	{
		// With speech disabled, or the engine already running, the step completes at once.
		// Otherwise the TTS settings are sent and the step waits for an outside signal to set
		// speechReady.
		if (!((MultilingApplication) activity.getApplication()).getPrefs().speakMessage || activity.speechActive)
		{
			activity.speechReady = true;
			
			// Follow next tasks of the application flow.
			activity.tryRecognizeCurrency();
		}
		else
		{
			activity.speechReady = false;
			
			AppUtils.sendPreferences(activity.appContext, ((MultilingApplication) activity.getApplication()).getPrefs().ttsSettings);
		}
	}
	
	/**
	 * Load and initialize currency audio resources to be used by the application sound effects.
	 * @param activity the instance of {@link MainActivity} to update.
	 */
	public static void loadCurrencyResources(MainActivity activity)
	{
		// To avoid pending and successive calls, show and try later when the previous operation ends.
		activity.scanReady = false;
		
		if (((MultilingApplication) activity.getApplication()).getSoundManager() == null)
			return;
		
		// Resources of the selected module are loaded already.
		String moduleKey = activity.resourceIds.moduleKey;
		// Sounds already loaded for the selected module are reused and not reloaded.
		if (moduleKey != null && !moduleKey.isEmpty() &&
			activity.resourceIds.getModuleKey().equals(((MultilingApplication) activity.getApplication()).getPrefs().soundTheme))
		{
			activity.scanReady = true;
			
			// Follow next tasks of the application flow.
			activity.tryRecognizeCurrency();
			
			return;
		}
		
		// Unload the previous resources and load the ones of the selected module.
		((MultilingApplication) activity.getApplication()).getSoundManager().setSoundEnabled(false);
		
		activity.resourceIds.setModuleKey(((MultilingApplication) activity.getApplication()).getPrefs().soundTheme);
		
		((MultilingApplication) activity.getApplication()).getSoundManager().setSoundEnabled(true);
		
		((MultilingApplication) activity.getApplication()).getSoundManager().listener = new PlaybackListener(activity);
		
		// Determine the sound set index of the selected module.
		int moduleIndex = 0;
		// Only the keys "st-1" to "st-4" select a numbered sound set. Any other key loads only the
		// two common sounds below, and the module-specific IDs keep their earlier values.
		if ("st-1".equals(activity.resourceIds.moduleKey))
			moduleIndex = 1;
		else if ("st-2".equals(activity.resourceIds.moduleKey))
			moduleIndex = 2;
		else if ("st-3".equals(activity.resourceIds.moduleKey))
			moduleIndex = 3;
		else if ("st-4".equals(activity.resourceIds.moduleKey))
			moduleIndex = 4;
		
		if (moduleIndex != 0)
		{
			activity.resourceIds.startupSound = activity.getResources().getIdentifier(
				StringUtils.resourceName("startup", moduleIndex), "raw", MultilingApplication.packageName
			);
			((MultilingApplication) activity.getApplication()).getSoundManager().loadSound(activity.resourceIds.startupSound);
			
			activity.resourceIds.focusingSound = activity.getResources().getIdentifier(
				StringUtils.resourceName("focusing", moduleIndex), "raw", MultilingApplication.packageName
			);
			((MultilingApplication) activity.getApplication()).getSoundManager().loadSound(activity.resourceIds.focusingSound);
			
			activity.resourceIds.flashOnSound = activity.getResources().getIdentifier(
				StringUtils.resourceName("flash_on", moduleIndex), "raw", MultilingApplication.packageName
			);
			((MultilingApplication) activity.getApplication()).getSoundManager().loadSound(activity.resourceIds.flashOnSound);
			
			activity.resourceIds.flashOffSound = activity.getResources().getIdentifier(
				StringUtils.resourceName("flash_off", moduleIndex), "raw", MultilingApplication.packageName
			);
			((MultilingApplication) activity.getApplication()).getSoundManager().loadSound(activity.resourceIds.flashOffSound);
			
			activity.resourceIds.recognitionSound = activity.getResources().getIdentifier(
				StringUtils.resourceName("recognition", moduleIndex), "raw", MultilingApplication.packageName
			);
			((MultilingApplication) activity.getApplication()).getSoundManager().loadSound(activity.resourceIds.recognitionSound);
			
			activity.resourceIds.changeSound = activity.getResources().getIdentifier(
				StringUtils.resourceName("change", moduleIndex), "raw", MultilingApplication.packageName
			);
			((MultilingApplication) activity.getApplication()).getSoundManager().loadSound(activity.resourceIds.changeSound);
		}
		
		// The common currency resources.
		((MultilingApplication) activity.getApplication()).getSoundManager().loadSound(R.raw.shake);
		((MultilingApplication) activity.getApplication()).getSoundManager().loadSound(R.raw.donators);
	}
	
	/**
	 * Save the log and send it by e-mail, attached or as the message body.
	 * @param activity the instance of {@link MainActivity} to use.
	 */
	public static void sendLogReport(MainActivity activity)
	{
		if (((MultilingApplication) activity.getApplication()).getSecurity() == null)
			return;
		
		((MultilingApplication) activity.getApplication()).getSecurity().flushLog();
		File file = new File(activity.getFilesDir(), "log.txt");
		
		// Resolve a content URI for the log file through the file provider.
		Uri uri;
		if (file.exists() && file.isFile())
		{
			// The content URI is built by hand from the provider's configured roots. The longest
			// root that is a prefix of the file's canonical path wins.
			FileProvider.SimplePathStrategy strategy = (FileProvider.SimplePathStrategy) FileProvider.getPathStrategy(
				activity.appContext, MultilingApplication.packageName + ".FILE_PROVIDER");
			String canonicalPath;
			try
			{
				canonicalPath = file.getCanonicalPath();
			}
			catch (IOException ex)
			{
				// These exceptions are unchecked and reach the caller of sendLogReport.
				throw new IllegalArgumentException(StringUtils.join("Failed to resolve canonical path for ", file));
			}
			
			Map.Entry<String, File> rootEntry = null;
			for (Map.Entry<String, File> entry : strategy.mRoots.entrySet())
			{
				String path = entry.getValue().getPath();
				if (canonicalPath.startsWith(path)
					&& (rootEntry == null || path.length() > rootEntry.getValue().getPath().length()))
				{
					rootEntry = entry;
				}
			}
			if (rootEntry == null)
				throw new IllegalArgumentException(StringUtils.concat("Failed to find configured root that contains ", canonicalPath));
			
			String rootPath = rootEntry.getValue().getPath();
			// The separator after the root is skipped unless the root already ends with '/'. A
			// root "/x/files" and a file "/x/files/log.txt" give "log.txt" and the path "<root
			// name>/log.txt".
			String relativePath = canonicalPath.substring(rootPath.endsWith("/") ? rootPath.length() : rootPath.length() + 1);
			String encodedPath = Uri.encode(rootEntry.getKey()) + "/" + Uri.encode(relativePath, "/");
			uri = new Uri.Builder().scheme("content").authority(strategy.mAuthority).encodedPath(encodedPath).build();
		}
		else
			uri = null;
		
		// Without an attachment, put the log content into the message body.
		byte[] content;
		// The log text goes into the message body only when no URI could be built.
		if (uri == null)
			content = AppUtils.readFileBytes(file);
		else
			content = null;
		String body = content != null ? new String(content) : null;
		
		if (!((MultilingApplication) activity.getApplication()).getSecurity().sendFeedbackEmail(
			activity.getString(R.string.security_email_to),
			activity.getString(R.string.security_email_subject,
				((MultilingApplication) activity.getApplication()).getAppVersion(null)), body, uri))
		{
			AppUtils.showToastResource(activity.appContext, R.string.security_email_app_not_found);
		}
	}
	
	/**
	 * Select the currency for the detected or the chosen location.
	 * @param activity the instance of {@link MainActivity} to update.
	 */
	public static void tryRecognizeStatic(MainActivity activity)
	{
		activity.tryRecognizeCurrency();
	}
	
	/**
	 * Set the current preview as visual aspects.<br>
	 * Try to find a preview size with the display's aspect ratio and the closest height.
	 * @param useSurfaceSize use display resolution and map preview according to the windows's rect.
	 */
	public final void updatePreviewSize(boolean useSurfaceSize)
	{
		if (camera == null)
			return;
		
		Camera.Parameters camParams = camera.getParameters();
		List<Camera.Size> supportedSizes = camParams.getSupportedPreviewSizes();
		
		// Verify the size and apply if need be.
		Camera.Size optimalSize = null;
		
		// Calculate aspect views.
		double viewRatio = Math.rint(10 * displayWidth / (double) displayHeight) / 10;
		
		if (supportedSizes != null)
		{
			// Try to find the closest height among sizes with nearly the same aspect ratio.
			double minDiff = Double.MAX_VALUE;
			int targetHeight = displayHeight;
			
			for (Camera.Size size : supportedSizes)
			{
				double ratio = Math.rint(10 * size.width / (double) size.height) / 10;
				// The difference is rounded too, so floating-point noise does not exclude a near
				// match. 1.8 - 1.7 is 0.10000000000000009, which rounds to 0.1 and is accepted. A
				// 640x480 preview (1.3 against 1.8) is skipped.
				ratio = Math.rint(10 * Math.abs(ratio - viewRatio)) / 10;
				if (ratio > 0.1) // Max aspect ratio difference of 0.1.
					continue;
				
				// Among sizes with an acceptable ratio, the height closest to the display height
				// wins. On a tie the earlier size in the list is kept.
				if (Math.abs(size.height - targetHeight) < minDiff)
				{
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
			
			// Find smallest size (height) difference aspects from the views.
			if (optimalSize == null)
			{
				// Reset minimum threshold to find the smallest size.
				minDiff = Double.MAX_VALUE;
				
				// Find the closest size to the requested one.
				for (Camera.Size size : supportedSizes)
				{
					if (Math.abs(size.height - targetHeight) < minDiff)
					{
						optimalSize = size;
						minDiff = Math.abs(size.height - targetHeight);
					}
				}
			}
			
			// Apply new size to the camera.
			camParams.setPreviewSize(optimalSize.width, optimalSize.height);
			camera.setParameters(camParams);
		}
		else
			optimalSize = camParams.getPreviewSize();
		
		previewWidth = optimalSize.width;
		previewHeight = optimalSize.height;
		
		// Translate the RectF according to current preview and surface aspects.
		RectF original = new RectF(), result = new RectF();
		Matrix transformMatrix = new Matrix();
		original.set(0, 0, displayWidth, displayHeight);
		result.set(0, 0, previewWidth, previewHeight);
		
		if (useSurfaceSize)
		{
			// With useSurfaceSize, the display rectangle is fitted into the preview rectangle and
			// the mapping is then inverted.
			transformMatrix.setRectToRect(original, result, Matrix.ScaleToFit.START);
			transformMatrix.invert(transformMatrix);
		}
		else
			transformMatrix.setRectToRect(result, original, Matrix.ScaleToFit.START);
		
		transformMatrix.mapRect(result);
		
		// Update the view, change the layout of the preview to show the captures properly.
		previewView.getLayoutParams().width = (int) (result.right - result.left);
		previewView.getLayoutParams().height = (int) (result.bottom - result.top);
	}
	
	/**
	 * Set the camera display orientation and detect flash and focus support.
	 */
	public final void configureCamera()
	{
		if (camera == null)
			return;
		
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, cameraInfo);
		// Back camera: (sensor orientation - display rotation + 360) % 360. A sensor at 90 with
		// rotation 0 gives 90. The front camera is mirrored, so it uses (360 - (orientation +
		// rotation) % 360) % 360. Front 270 with rotation 90 gives 0.
		int orientation = (cameraInfo.facing != Camera.CameraInfo.CAMERA_FACING_FRONT ?
			cameraInfo.orientation - displayRotation + 360 : 360 - (cameraInfo.orientation + displayRotation) % 360) % 360;
		camera.setDisplayOrientation(orientation);
		
		Camera.Parameters params = camera.getParameters();
		
		// The flash is usable when it can be switched to torch and off.
		((MultilingApplication) getApplication()).getPrefs().flashSupported = false;
		// Flash counts as supported only if it reports a current mode and supports both "off" and
		// "torch", the two modes setFlashlight uses.
		if (getPackageManager().hasSystemFeature("android.hardware.camera.flash") && params.getFlashMode() != null)
		{
			List<String> flashModes = params.getSupportedFlashModes();
			((MultilingApplication) getApplication()).getPrefs().flashSupported = flashModes.contains("off")
				&& flashModes.contains("torch");
		}
		
		// Prefer the continuous focus mode, then the auto focus mode.
		((MultilingApplication) getApplication()).getPrefs().focusSupported = false;
		if (getPackageManager().hasSystemFeature("android.hardware.camera.autofocus") && params.getFocusMode() != null)
		{
			List<String> focusModes = params.getSupportedFocusModes();
			String focusMode = "continuous-picture";
			// Continuous-picture focus is preferred, then "auto". If neither is present,
			// focusSupported stays false and the focus mode is forced to "off" below.
			if (!focusModes.contains("continuous-picture"))
			{
				focusMode = "auto";
				if (focusModes.contains("auto"))
				{
					((MultilingApplication) getApplication()).getPrefs().focusSupported = true;
					params.setFocusMode(focusMode);
					camera.setParameters(params);
				}
			}
			else
			{
				((MultilingApplication) getApplication()).getPrefs().focusSupported = true;
				params.setFocusMode(focusMode);
				camera.setParameters(params);
			}
		}
		
		if (!((MultilingApplication) getApplication()).getPrefs().focusSupported)
			focusState.setMode("off");
	}
	
	@Override
	public void attachBaseContext(Context context)
	{
		// The base context is wrapped before any resource lookup.
		super.attachBaseContext(LocaleHelper.wrap(context));
	}
	
	/**
	 * Perform some tasks for the parent activity, and initialize some states.
	 * @param savedInstanceState the saved instances are not used yet.
	 */
	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Request or change orientation when is possible.
		setRequestedOrientation(((MultilingApplication) getApplication()).getPrefs().landscape ?
			ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		
		// Request an overlaid action bar and a translucent navigation bar.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
			WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		
		// Load the controls and other components to the UI.
		setContentView(R.layout.main);
		
		// Prepare application's required values, do tasks and initialize states.
		appContext = getApplicationContext();
		SupportActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		actionBar.setElevation(0.0F);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		((MultilingApplication) getApplication()).getSoundManager().attachToActivity(this);
		
		// Determine the preview area and the information panel.
		previewView = (SurfaceView) findViewById(R.id.svPreview);
		infoPanel = (TextView) findViewById(R.id.tvInformationPanel);
		
		// Determine the screen sizes and the target display rotations.
		Display display = getWindowManager().getDefaultDisplay();
		switch (display.getRotation())
		{
			case Surface.ROTATION_0:
				displayRotation = 0;
				break;
			case Surface.ROTATION_90:
				displayRotation = 90;
				break;
			case Surface.ROTATION_180:
				displayRotation = 180;
				break;
			case Surface.ROTATION_270:
				displayRotation = 270;
				break;
			default:
				displayRotation = 0;
				break;
		}
		Point realSizes = new Point();
		display.getSize(realSizes);
		
		// At rotation 90 or 270 the reported size is used as is. At 0 or 180 the two sides are
		// swapped. On a device whose natural orientation is portrait, this makes displayWidth the
		// long edge in both cases, in the same frame as camera preview sizes.
		if (displayRotation % 180 == 90)
		{
			displayWidth = realSizes.x;
			displayHeight = realSizes.y;
		}
		else // Swap width and height.
		{
			displayWidth = realSizes.y;
			displayHeight = realSizes.x;
		}
		
		// Select the last rear camera found on the device.
		int tmpId, cameraCount = Camera.getNumberOfCameras();
		// If no back camera exists, camera 0 is used. If several exist, the last one found wins.
		cameraId = 0;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (tmpId = 0; tmpId < cameraCount; tmpId++)
		{
			Camera.getCameraInfo(tmpId, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				cameraId = tmpId;
		}
		
		previewView.setFocusable(true);
		previewView.setFocusableInTouchMode(true);
		previewView.setNextFocusDownId(R.id.tvInformationPanel);
		previewView.setNextFocusLeftId(R.id.tvInformationPanel);
		previewView.setNextFocusRightId(R.id.tvInformationPanel);
		previewView.setNextFocusUpId(R.id.tvInformationPanel);
		previewView.setOnClickListener(this);
		previewView.setOnLongClickListener(this);
		
		// Prepare the surface holder for the camera preview.
		surfaceHolder = previewView.getHolder();
		// Push buffers were required for camera preview on old Android versions. Newer versions
		// ignore this setting.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.addCallback(new SurfaceCallback());
		
		// The information-panel occupies a small region of the screen.
		RelativeLayout.LayoutParams layParams = (RelativeLayout.LayoutParams) infoPanel.getLayoutParams();
		layParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		// The panel takes one fifth of the current screen height.
		layParams.height = realSizes.y / 5;
		infoPanel.setLayoutParams(layParams);
		infoPanel.setFocusable(true);
		infoPanel.setFocusableInTouchMode(true);
		infoPanel.setNextFocusDownId(R.id.svPreview);
		infoPanel.setNextFocusLeftId(R.id.svPreview);
		infoPanel.setNextFocusRightId(R.id.svPreview);
		infoPanel.setNextFocusUpId(R.id.svPreview);
		infoPanel.setOnClickListener(this);
		infoPanel.setOnLongClickListener(this);
		
		// Prepare the options-menu and set a callback to it.
		optionsMenu.listener = new UiListener(this);
		
		// Reset current currency location and create a new location tracker instance.
		detectedLocation = null;
		locationTracker = new LocationHelper(appContext);
		locationTracker.callback = this;
		
		moduleInstaller.listener = new FocusListener(this);
		
		// Load and reset shake preferences.
		IconUtils shakeSettings = ((MultilingApplication) getApplication()).getPrefs();
		SharedPreferences shakePrefs = PreferenceManager.getDefaultSharedPreferences(shakeSettings.context);
		shakeSettings.shakeEnabled = shakePrefs.getBoolean(shakeSettings.context.getString(R.string.key_shake_changing), false);
		shakeSettings.shakeDowntime = AppUtils.parseIntOrDefault(
			shakePrefs.getString(shakeSettings.context.getString(R.string.key_shake_downtime), "default"), 3000);
		// Shake downtime is limited to 500 to 5000 ms. A missing, unparsable or out-of-range value
		// gives 3000.
		if (shakeSettings.shakeDowntime < 500 || shakeSettings.shakeDowntime > 5000)
			shakeSettings.shakeDowntime = 3000;
		shakeSettings.shakeSensitivity = AppUtils.parseIntOrDefault(
			shakePrefs.getString(shakeSettings.context.getString(R.string.key_shake_sensitivity), "default"), 70);
		// Sensitivity is limited to 2 to 100. Anything else gives 70.
		if (shakeSettings.shakeSensitivity < 2 || shakeSettings.shakeSensitivity > 100)
			shakeSettings.shakeSensitivity = 70;
		
		// Create the detection tool and set a listener for it.
		shakeDetector = new ShakeDetector(appContext);
		shakeDetector.setMinInterval(400);
		shakeDetector.listener = new ShakeListener(this);
		
		// Reset and setup call parameters for the TTS engine.
		IconUtils settings = ((MultilingApplication) getApplication()).getPrefs();
		SharedPreferences ttsPrefs = PreferenceManager.getDefaultSharedPreferences(settings.context);
		String driver = ttsPrefs.getString(settings.context.getString(R.string.key_tts_driver), "default");
		settings.ttsSettings.setDriver("default".equals(driver) ? TtsService.defaultDriver : driver);
		String language = ttsPrefs.getString(settings.context.getString(R.string.key_tts_lang), "default");
		settings.ttsSettings.setVoice("default".equals(language) ? TtsService.defaultVoice : language);
		settings.ttsSettings.setRate(AppUtils.parseIntOrDefault(
			ttsPrefs.getString(settings.context.getString(R.string.key_tts_rate), "default"), -1));
		settings.ttsSettings.setPitch(AppUtils.parseIntOrDefault(
			ttsPrefs.getString(settings.context.getString(R.string.key_tts_pitch), "default"), -1));
		settings.ttsSettings.setVolume(AppUtils.parseIntOrDefault(
			ttsPrefs.getString(settings.context.getString(R.string.key_tts_volume), "default"), -1));
		String stream = ttsPrefs.getString(settings.context.getString(R.string.key_tts_stream), "default");
		// Unknown stream names are treated as "default".
		if (!"default".equals(stream) && !"voice".equals(stream) && !"system".equals(stream)
			&& !"ring".equals(stream) && !"music".equals(stream) && !"alarm".equals(stream)
			&& !"notification".equals(stream))
		{
			stream = "default";
		}
		// voice to notification map to the AudioManager stream constants. "default" maps to -1.
		settings.ttsSettings.stream = "voice".equals(stream) ? AudioManager.STREAM_VOICE_CALL
			: "system".equals(stream) ? AudioManager.STREAM_SYSTEM
			: "ring".equals(stream) ? AudioManager.STREAM_RING
			: "music".equals(stream) ? AudioManager.STREAM_MUSIC : "alarm".equals(stream) ? AudioManager.STREAM_ALARM
			: "notification".equals(stream) ? AudioManager.STREAM_NOTIFICATION : -1;
		
		// Initialize our speech engine stop flag.
		speechActive = false;
		
		// Initialize our message stop flag.
		messageShown = false;
		
		// Broadcast receiver to communicate between TTS service and this activity.
		receiver = new ActivityReceiver(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MainBroadcastReceiver.STOP_ACTION);
		intentFilter.addAction(MainBroadcastReceiver.UPDATE_ACTION);
		intentFilter.addAction(TtsService.ACTION_STATUS);
		// The same receiver instance is unregistered in onDestroy, so the field must not be
		// replaced in between.
		LocalBroadcaster.getInstance(appContext).registerReceiver(receiver, intentFilter);
		
		// Permission manager with a callback for the permission acquisition.
		permissionHelper = new Listeners(this);
		permissionHelper.autoRequest = true;
		permissionHelper.resultListener = new PermissionCallback(this);
		MainActivityRef rationaleListener = new MainActivityRef(this);
		permissionHelper.showRationale = true;
		permissionHelper.rationaleListener = rationaleListener;
		
		// Activate the application states and perform some imports and loads.
		((MultilingApplication) getApplication()).getPrefs().setActive(true);
		if (((MultilingApplication) getApplication()).getMonitor() != null)
			((MultilingApplication) getApplication()).getMonitor().setActive(true);
		((MultilingApplication) getApplication()).onMainCreated();
		
		// Initialize the OpenCV and its data.
		nvInitialize();
		
		// Stop the request to close the activity.
		exitPending = false;
	}
	
	/**
	 * Perform some actions to clean-up occupied resources, to store some states and to reset pointers.
	 */
	@Override
	public void onDestroy()
	{
		((MultilingApplication) getApplication()).onMainDestroyed();
		
		if (appContext != null)
			appContext.stopService(new Intent(appContext, TtsService.class));
		
		LocalBroadcaster.getInstance(appContext).unregisterReceiver(receiver);
		
		// Stop detecting the location and end the tracker's thread.
		if (locationTracker != null)
		{
			if (locationTracker.locationManager != null)
				locationTracker.locationManager.removeUpdates(locationTracker);
			locationTracker.handlerThread.quit();
		}
		
		((MultilingApplication) getApplication()).cleanUp();
		
		super.onDestroy();
	}
	
	/**
	 * Perform some initializations, to notify some state and to set initial states.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Keep screen active if possible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		if (((MultilingApplication) getApplication()).isSecurityFailed()) // Pirated?
		{
			locationReady = false;
			speechReady = false;
			scanReady = false;
			
			String message = getString(R.string.security_app_not_original);
			infoPanel.setContentDescription(message);
			speak(message);
			
			infoPanel.setTextColor(getColorCompat(appContext, R.color.clOrange));
			infoPanel.setText("ERROR");
			infoPanel.setBackgroundColor(getColorCompat(appContext, R.color.clRed));
		}
		else if (((MultilingApplication) getApplication()).getPrefs().pendingUpdate > 0) // Update available?
		{
			// Reset update flag and apply the update.
			((MultilingApplication) getApplication()).getPrefs().pendingUpdate = 0;
			MultilingApplication.applyUpdate(appContext);
		}
		else if (!((MultilingApplication) getApplication()).isVersionCurrent()) // Not activated?
		{
			// Open the activation tab of the help page.
			Intent intent = new Intent(this, HelpActivity.class);
			// Tab 3 of the help page is its activation tab.
			intent.putExtra("TabIndex", 3);
			startActivity(intent);
		}
		else // Activated and allowed?
		{
			// Reset locked flags and enable depended components.
			scanPending = false;
			locationReady = false;
			speechReady = false;
			scanReady = false;
			
			if (shakeDetector != null && shakeDetector.isAvailable() && ((MultilingApplication) getApplication()).getPrefs().shakeEnabled)
				shakeDetector.startListening(((MultilingApplication) getApplication()).getPrefs().shakeSensitivity);
			
			// Collect the required permissions.
			permissionHelper.permissions.clear();
			// Location permission is requested only when no manual location is set.
			if ("default".equals(((MultilingApplication) getApplication()).getPrefs().currency))
				permissionHelper.addPermission(Manifest.permission.ACCESS_FINE_LOCATION);
			permissionHelper.addPermission(Manifest.permission.CAMERA);
			
			// Sort them into granted, denied and permanently denied ones.
			Listeners helper = permissionHelper;
			helper.granted.clear();
			helper.denied.clear();
			helper.permanentlyDenied.clear();
			for (int i = 0; i < helper.permissions.size(); i++)
			{
				String permission = helper.permissions.get(i);
				if (PermissionCheck.checkSelfPermission(helper.activity, permission) != PackageManager.PERMISSION_GRANTED)
				{
					helper.denied.add(permission);
					if (!PermissionRationale.shouldShowRequestPermissionRationale(helper.activity, permission))
						helper.permanentlyDenied.add(permission);
				}
				else
					helper.granted.add(permission);
			}
			
			// Ask for the denied permissions or report the result directly.
			if (helper.autoRequest && !helper.denied.isEmpty())
				helper.requestPermissions();
			else if (helper.resultListener != null)
			{
				String[] granted = helper.granted.toArray(new String[helper.granted.size()]);
				String[] denied = helper.denied.toArray(new String[helper.denied.size()]);
				String[] permanentlyDenied = helper.permanentlyDenied.toArray(new String[helper.permanentlyDenied.size()]);
				helper.resultListener.onPermissionsResult(granted, denied, permanentlyDenied);
			}
			
			if (!((MultilingApplication) getApplication()).getPrefs().visualizeProcess)
			{
				// Remove the indicator colors from the panel.
				infoPanel.setBackgroundColor(getColorCompat(appContext, R.color.clNone));
			}
			
			// Handle external closing signal.
			handleStopIntent(getIntent());
		}
	}
	
	/**
	 * Perform some stoppages and cleanups to prevent unnecessary status.
	 */
	@Override
	public void onPause()
	{
		// Stop keeping the screen active.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		if (shakeDetector != null)
			shakeDetector.stopListening();
		
		locationReady = false;
		speechReady = false;
		scanReady = false;
		scanPending = false;
		
		// Try to stop flash.
		if (camera != null && ((MultilingApplication) getApplication()).getPrefs().flashSupported
			&& !"off".equals(camera.getParameters().getFlashMode()))
		{
			setFlashlight(false, false);
		}
		
		if (camera != null)
		{
			// Try to disable autofocus feature and callback of it.
			focusState.reset();
			focusState.unavailable = true;
			
			camera.cancelAutoFocus();
		}
		
		// Release the camera to let other applications acquire it.
		previewView.setVisibility(View.INVISIBLE);
		// The camera is released on every pause so other applications can open it. openCamera only
		// opens a new one while the field is null.
		if (camera != null)
		{
			camera.release();
			camera = null;
		}
		
		super.onPause();
	}
	
	/**
	 * Pass the click event to sub-functions for respective targets.
	 * @param view the view that the click-event has happened for it.
	 */
	@Override
	public void onClick(View view)
	{
		if (((MultilingApplication) getApplication()).isSecurityFailed()) // Pirated!?
			return;
		
		switch (view.getId())
		{
		case R.id.svPreview: // Start the auto-focus request.
			// Tapping the preview focuses only in the "ontouch" mode.
			if ("ontouch".equals(focusState.mode))
				requestFocus();
			break;
		
		case R.id.tvInformationPanel: // Start the settings activity.
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		}
	}
	
	/**
	 * Toggle the flash-light or the double-check setting.
	 * @param view the view that the long-click event has happened for it.
	 */
	@Override
	public boolean onLongClick(View view)
	{
		if (((MultilingApplication) getApplication()).isSecurityFailed()) // Pirated!?
			return false;
		
		switch (view.getId())
		{
		case R.id.svPreview: // Change current flash-light status on the device.
			setFlashlight(!((MultilingApplication) getApplication()).getPrefs().flashOn, true);
			
			return true;
			
		case R.id.tvInformationPanel: // Change current double-check status.
			IconUtils prefs = ((MultilingApplication) getApplication()).getPrefs();
			boolean requested = !((MultilingApplication) getApplication()).getPrefs().doubleCheck;
			// Store the setting and update the application's state.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(prefs.context).edit();
			editor.putBoolean(prefs.context.getString(R.string.key_double_check), requested);
			prefs.doubleCheck = requested;
			// commit writes synchronously, so the preference is stored before the spoken
			// confirmation.
			editor.commit();
			
			speak(getString(((MultilingApplication) getApplication()).getPrefs().doubleCheck ? R.string.double_check_on : R.string.double_check_off));
			
			return true;
		}
		
		return false;
	}
	
	/* Frame callback method */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		// Perform recognition actions or resubmit the buffer.
		if (!scanPending || processing)
		{
			camera.addCallbackBuffer(data);
			
			return;
		}
		
		// Prepare the buffer to be used in a background thread.
		frameBuffer = Arrays.copyOf(data, data.length);
		
		// Prepare an asynchronous task to run OpenCV and execute it.
		if (!recognizing)
			new RecognitionTask().execute(new Void[0]);
		
		// Re-focus the camera periodically.
		if (focusState.isEnabled() && !focusState.unavailable && !focusState.focusing)
		{
			// While scanning, focus is renewed when the last completed focus is more than 10 s
			// old.
			if (System.currentTimeMillis() - focusState.lastFocusTime > 10000)
				triggerAutoFocus();
		}
	}
	
	/**
	 * Trigger auto-focus event from the camera.
	 * @return true if the command is sent and false otherwise.
	 */
	public final boolean triggerAutoFocus()
	{
		if (camera == null)
			return false;
		
		// The focusing flag blocks further requests until onAutoFocus clears it. A FocusReset runs
		// 500 ms later.
		camera.cancelAutoFocus();
		focusState.focusing = true;
		new Handler().postDelayed(new FocusReset(this), 500);
		
		return true;
	}
	
	/**
	 * Request auto-focus operation from the camera.
	 */
	public final void requestFocus()
	{
		if (focusState.focusing)
			return;
		
		if (triggerAutoFocus())
			speak(getString(R.string.focusing));
	}
	
	/* Auto-focus callback feature */
	@Override
	public void onAutoFocus(boolean success, Camera camera)
	{
		// Play focusing sound when the focus was successful.
		if (success)
			((MultilingApplication) getApplication()).getSoundManager().playSound(resourceIds.focusingSound);
		
		// Update focusing states.
		focusState.focusing = false;
		focusState.lastFocusTime = System.currentTimeMillis();
	}
	
	/* Location callback feature */
	@Override
	public void onLocationResult(boolean success, String location, String[] states)
	{
		// Stop detecting the location.
		LocationHelper tracker = locationTracker;
		LocationManager manager = tracker.locationManager;
		// Updates are removed once the first result arrives, so detection reports at most once per
		// start.
		if (manager != null)
		{
			tracker.listening = false;
			tracker.paused = true;
			manager.removeUpdates(tracker);
		}
		
		// A failed detection still marks the step done. tryRecognizeCurrency then falls back to
		// "us".
		detectedLocation = success ? location : null;
		locationReady = true;
		
		// Follow next tasks of the application flow.
		tryRecognizeCurrency();
	}
	
	/**
	 * Select the currency when the location, the speech and the resources steps are all done.
	 */
	public final void tryRecognizeCurrency()
	{
		// Frames stay unscanned while a currency is being chosen.
		scanPending = false;
		
		// Scanning starts only when all three steps are done: location, the speech step and the
		// sound resources. Each step calls this method when it completes,
		// and the last one to finish proceeds.
		if (!locationReady || !speechReady || !scanReady)
			return;
		
		String location = ((MultilingApplication) getApplication()).getPrefs().currency;
		if ("default".equals(location))
		{
			location = detectedLocation;
			if (location == null)
				location = "us";
		}
		
		// Prepare the currency data, try to select the correct data.
		selectCurrencyByName(location);
	}
	
	/**
	 * Start the selected currency module, and update the view for it.
	 * @param currency the currency object matches to a module data.
	 */
	public final void selectCurrency(CurrencyPlural currency)
	{
		scanPending = false;
		
		if (currency == null || currency.isInvalid())
		{
			// A null or invalid currency falls back to the settings' default.
			currency = ((MultilingApplication) getApplication()).getPrefs().getDefaultCurrency();
		}
		
		// Apply the stored flash-light state.
		if (camera != null && ((MultilingApplication) getApplication()).getPrefs().flashSupported)
		{
			Camera.Parameters params = camera.getParameters();
			// The torch is brought in line with the stored preference before a currency is chosen.
			if (!"torch".equals(params.getFlashMode()) && (((MultilingApplication) getApplication()).getPrefs().flashOn))
				setFlashlight(true, false);
			else if (!"off".equals(params.getFlashMode()) && !((MultilingApplication) getApplication()).getPrefs().flashOn)
				setFlashlight(false, false);
		}
		
		// Reselecting the loaded currency resumes scanning without retraining.
		if (currentCurrency != null && currentCurrency.equals(currency))
		{
			shakeDetector.resetDetector();
			scanPending = true;
		}
		else
		{
			TrainingTask task = new TrainingTask(currency);
			task.execute(new Void[0]);
		}
	}
	
	/**
	 * Check and load the correct currency data for the specified location, and update the view for it.
	 * @param location the currency location to detect or an empty string.
	 */
	public final void selectCurrencyByName(String location)
	{
		scanPending = false;
		
		CurrencyPlural currency;
		if (((MultilingApplication) getApplication()).getPrefs().hasCurrency(location))
			currency = ((MultilingApplication) getApplication()).getPrefs().getCurrency(location);
		else
		{
			// When an install prompt is shown, selection stops here. No currency is chosen until
			// the dialog finishes.
			if (!dialogShown && ((MultilingApplication) getApplication()).isModuleInstallable(location))
			{
				// Currency module is not installed yet, offer to install it.
				dialogShown = moduleInstaller.prompt(this, getString(R.string.install_currency_module),
					getString(R.string.install_currency_module_message, ((MultilingApplication) getApplication()).getModuleTitle(location)));
				
				return;
			}
			
			currency = ((MultilingApplication) getApplication()).getPrefs().getDefaultCurrency();
		}
		
		selectCurrency(currency);
	}

	/** Turn the flash-light on or off, announce it and optionally store it. */
	public final boolean setFlashlight(boolean turnOn, boolean savePreference)
	{
		if (camera != null && ((MultilingApplication) getApplication()).getPrefs().flashSupported)
		{
			Camera.Parameters params = camera.getParameters();
			if (turnOn)
			{
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(params);
				speak(getString(R.string.flash_on));
				((MultilingApplication) getApplication()).getSoundManager().playSound(resourceIds.flashOnSound);
			}
			else
			{
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(params);
				speak(getString(R.string.flash_off));
				((MultilingApplication) getApplication()).getSoundManager().playSound(resourceIds.flashOffSound);
			}
			
			if (savePreference)
			{
				// Change the settings and application's state for future uses.
				IconUtils prefs = ((MultilingApplication) getApplication()).getPrefs();
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(prefs.context).edit();
				editor.putBoolean(prefs.context.getString(R.string.key_flash_on), turnOn);
				// The in-memory flag and the stored preference are updated together.
				prefs.flashOn = turnOn;
				editor.commit();
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Show the provided text as an speech output or as a toast message.
	 * @param text the text to be shown as a hint for user.
	 */
	public final void speak(String text)
	{
		// Speech is used only with speech enabled, the engine active and screen-reader mode off.
		// Otherwise the text appears as a toast.
		if (((MultilingApplication) getApplication()).getPrefs().speakMessage && speechActive && !((MultilingApplication) getApplication()).getPrefs().speakOnlyResult)
		{
			AppUtils.speakText(appContext, text, Security.hashString(text), -1);
			
			if (appContext != null)
			{
				// Ask the speech service for a short pause after the text.
				Intent intent = new Intent(appContext, TtsService.class);
				intent.setAction(TtsService.ACTION_SILENCE);
				intent.putExtra("TtsService.MSEC", 300);
				intent.putExtra("TtsService.UTTERANCE_ID", (String) null);
				// From Android O, starting a service from the background with startService can
				// throw, so startForegroundService is used there.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					appContext.startForegroundService(intent);
				else
					appContext.startService(intent);
			}
		}
		else
			AppUtils.showToast(appContext, text);
	}
	
	/** Copy an asset file to the app's OpenCV data folder. */
	public static String copyAssetStatic(MainActivity activity, AssetManager assetManager, String assetPackPath, String assetPath)
	{
		return activity.copyAssetToCache(assetManager, assetPackPath, assetPath);
	}
	
	/** Copy an asset file to the app's OpenCV data folder and return its path, or null on failure. */
	public final String copyAssetToCache(AssetManager assetManager, String assetPackPath, String assetPath)
	{
		if (assetManager == null || assetPackPath == null || assetPath == null ||
			assetPackPath.isEmpty() || assetPath.isEmpty())
		{
			return null;
		}
		
		try
		{
			File assetFile = new File(assetPackPath, assetPath);
			// The copy is named by the asset file name alone, so equal names from different packs
			// overwrite each other.
			File targetFile = new File(getDir("OpenCV_data", Context.MODE_PRIVATE), assetPath);
			
			InputStream is = assetManager.open(assetFile.getPath());
			FileOutputStream fos = new FileOutputStream(targetFile);
			byte[] buffer = new byte[4096];
			int count;
			
			while ((count = is.read(buffer)) != -1)
				fos.write(buffer, 0, count);
			is.close();
			fos.close();
			
			return targetFile.getAbsolutePath();
		} catch (Exception ignored) {  }
		
		return null;
	}
	
	/** Set current currency instance for a given {@link MainActivity} object. */
	public static CurrencyPlural setCurrentCurrency(MainActivity activity, CurrencyPlural currency)
	{
		activity.currentCurrency = currency;
		return currency;
	}
	
	/** Get current currency instance of a given {@link MainActivity} object. */
	public static CurrencyPlural getCurrentCurrency(MainActivity activity)
	{
		return activity.currentCurrency;
	}
	
	/** Show output result in a text panel or speech form. */
	public static void showResultStatic(MainActivity activity, RecognitionResult result)
	{
		activity.showRecognitionResult(result);
	}
	
	/** Show output result in a text panel or speech form. */
	public final void showRecognitionResult(RecognitionResult result)
	{
		if (result != null && result.parsed) // Show the recognition result.
		{
			// Find the currency name in the proper plural form.
			CurrencyPlural currency = currentCurrency;
			// A value that does not parse as an integer falls back to 5 for choosing the plural
			// form. The spoken number is still result.value.
			int quantity = AppUtils.parseIntOrDefault(result.value, 5);
			CurrencyDatabase plurals = currency.formatter;
			String currencyName;
			// Without plurals or with a negative plurals id, the generic currency sign is used.
			if (plurals != null && currency.signResId >= 0)
				currencyName = plurals.getQuantityString(currency.signResId, quantity);
			else
				currencyName = currency.context.getString(R.string.currency_sign);
			
			// Collect and combine the result and show it.
			String resultMessage = getString(R.string.output_result,
				result.value, currencyName,
				result.front ? ((MultilingApplication) getApplication()).getPrefs().billSideLabels.frontLabel :
				((MultilingApplication) getApplication()).getPrefs().billSideLabels.backLabel
			);
			
			// Speak it or let the Accessibility Service announce it.
			if (!messageShown)
			{
				infoPanel.setContentDescription(resultMessage);
				if (!((MultilingApplication) getApplication()).getPrefs().speakMessage || !speechActive)
				{
					infoPanel.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
					// Prevent successive calls to show the message.
					messageShown = true;
					new Handler().postDelayed(new MessageReset(this), 2000);
				}
				else
					AppUtils.speakText(appContext, resultMessage, Security.hashString(resultMessage), TextToSpeech.QUEUE_FLUSH);
			}
			
			// Show a visual indicator to help someone with visual problems.
			if (((MultilingApplication) getApplication()).getPrefs().visualizeProcess)
			{
				infoPanel.setTextColor(getColorCompat(appContext, R.color.clOrange));
				infoPanel.setText(result.value);
				infoPanel.setBackgroundColor(getColorCompat(appContext, R.color.clRed));
			}
			
			((MultilingApplication) getApplication()).getSoundManager().playSound(resourceIds.recognitionSound);
		}
		else // Keep showing the scanning state.
		{
			String message = currentCurrency != null ? getString(R.string.scanning, currentCurrency.description) :
				getString(R.string.loading_failed);
			infoPanel.setContentDescription(message);
			
			// Show a blinking visual indicator to help someone with visual problems.
			if (((MultilingApplication) getApplication()).getPrefs().visualizeProcess)
			{
				// While a result is being shown, its text stays and only the background blinks.
				if (!messageShown)
				{
					infoPanel.setTextColor(getColorCompat(appContext, R.color.clNone));
					infoPanel.setText(null);
				}
				
				// The colour alternates on every frame with no result, giving the blink.
				infoPanel.setBackgroundColor(getColorCompat(appContext, blinkState ? R.color.clGreen : R.color.clBlack));
				
				blinkState = !blinkState;
			}
		}
	}
	
	/** Show a speech message. */
	public static void speakStatic(MainActivity activity, String message)
	{
		activity.speak(message);
	}
	
	/** Select the currency for a location. */
	public static void selectCurrencyByNameStatic(MainActivity activity, String location)
	{
		activity.selectCurrencyByName(location);
	}
	
	/** Turn the flash-light on or off. */
	public static boolean setFlashlightStatic(MainActivity activity, boolean turnOn, boolean savePreference)
	{
		return activity.setFlashlight(turnOn, savePreference);
	}
	
	/** Handle an external closing signal. */
	public static void dispatchStopIntent(MainActivity activity, Intent intent)
	{
		activity.handleStopIntent(intent);
	}
	
	/** Set a flag to indicate message is shown or not. */
	public static boolean setMessageShown(MainActivity activity, boolean messageShown)
	{
		activity.messageShown = messageShown;
		return messageShown;
	}
	
	/** Set a flag to indicate the speech step is done or not. */
	public static boolean setSpeechReady(MainActivity activity, boolean speechReady)
	{
		activity.speechReady = speechReady;
		return speechReady;
	}

	/** Get the resource IDs object of currency module resources. */
	public static ResourceIds getResourceIds(MainActivity activity)
	{
		return activity.resourceIds;
	}
	
	/** Set the exit request flag value. */
	public static boolean setExitPending(MainActivity activity, boolean exitPending)
	{
		activity.exitPending = exitPending;
		return exitPending;
	}
	
	/** Get the UI-thread handler. */
	public static Handler getHandler(MainActivity activity)
	{
		return activity.handler;
	}
	
	/** Set the speech engine activation flag. */
	public static boolean setSpeechActive(MainActivity activity, boolean speechActive)
	{
		activity.speechActive = speechActive;
		return speechActive;
	}
	
	/** Set a flag to indicate the currency resources are loaded or not. */
	public static boolean setScanReady(MainActivity activity, boolean scanReady)
	{
		activity.scanReady = scanReady;
		return scanReady;
	}
	
	/** Set a flag to enable or disable scanning of preview frames. */
	public static boolean setScanPending(MainActivity activity, boolean scanPending)
	{
		activity.scanPending = scanPending;
		return scanPending;
	}
	
	/** Set the recognition lock-state. */
	public static boolean setRecognizing(MainActivity activity, boolean recognizing)
	{
		activity.recognizing = recognizing;
		return recognizing;
	}
	
	/** Set a flag to indicate a dialog is shown or not. */
	public static boolean setDialogShown(MainActivity activity, boolean dialogShown)
	{
		activity.dialogShown = dialogShown;
		return dialogShown;
	}
	
	/** Set the processing lock-state. */
	public static boolean setProcessing(MainActivity activity, boolean processing)
	{
		activity.processing = processing;
		return processing;
	}
	
	/** Get the processing lock-state. */
	public static boolean isProcessing(MainActivity activity)
	{
		return activity.processing;
	}
	
	/** Get the permissions collector instance. */
	public static Listeners getPermissionHelper(MainActivity activity)
	{
		return activity.permissionHelper;
	}
	
	/** Get the shake detector instance. */
	public static ShakeDetector getShakeDetector(MainActivity activity)
	{
		return activity.shakeDetector;
	}
	
	/** Get the information panel. */
	public static TextView getInfoPanel(MainActivity activity)
	{
		return activity.infoPanel;
	}
	
	/** Get the camera instance. */
	public static Camera getCamera(MainActivity activity)
	{
		return activity.camera;
	}
	
	/** Get the surface holder of the preview. */
	public static SurfaceHolder getSurfaceHolder(MainActivity activity)
	{
		return activity.surfaceHolder;
	}
	
	/** Get the focusing state. */
	public static FocusState getFocusState(MainActivity activity)
	{
		return activity.focusState;
	}
	
	/** Get the preview frame buffer. */
	public static byte[] getFrameBuffer(MainActivity activity)
	{
		return activity.frameBuffer;
	}
	
	/** Get the preview frame width. */
	public static int getPreviewWidth(MainActivity activity)
	{
		return activity.previewWidth;
	}
	
	/** Get the preview frame height. */
	public static int getPreviewHeight(MainActivity activity)
	{
		return activity.previewHeight;
	}
	
	/** Get the recent results data-store. */
	public static ArrayList getRecentResults(MainActivity activity)
	{
		return activity.recentResults;
	}
	
	/** Get the detected location or null. */
	public static String getDetectedLocation(MainActivity activity)
	{
		return activity.detectedLocation;
	}
	
	/** Prepare the options menu and assign its properties. */
	public final void showOptionsMenu()
	{
		// Show the options-menu only if no dialog is already shown.
		if (dialogShown || optionsMenu == null || menuItems == null)
			return;
		
		// Place the items according to requested items on the menu.
		menuItems.clear();
		
		// Item IDs 0 to 6 are fixed. IDs 1 and 2 are left out when unsupported, so an item's list
		// position may differ from its ID.
		menuItems.add(new OptionsMenu.Item(0, getString(R.string.menu_settings)));
		
		if (((MultilingApplication) getApplication()).getPrefs().flashSupported)
			menuItems.add(new OptionsMenu.Item(1, getString(((MultilingApplication) getApplication()).getPrefs().flashOn ?
					R.string.menu_toggle_light_on : R.string.menu_toggle_light_off)));
		if (((MultilingApplication) getApplication()).getPrefs().focusSupported)
			menuItems.add(new OptionsMenu.Item(2, getString(R.string.menu_focus_camera)));
		
		menuItems.add(new OptionsMenu.Item(3, getString(R.string.menu_tips_and_tricks)));
		menuItems.add(new OptionsMenu.Item(4, getString(R.string.menu_become_donator)));
		menuItems.add(new OptionsMenu.Item(5, getString(R.string.menu_send_problems)));
		menuItems.add(new OptionsMenu.Item(6, getString(R.string.menu_exit)));
		
		dialogShown = optionsMenu.show(this, menuItems.toArray(new OptionsMenu.Item[menuItems.size()]));
	}
	
	/** Close this activity when back is pressed twice within a short delay. */
	@Override
	public void onBackPressed()
	{
		// A second back press within 2500 ms finishes the activity. BackPressReset clears the flag
		// after that delay.
		if (!exitPending)
		{
			new Handler().postDelayed(new BackPressReset(this), 2500L);
			exitPending = true;
			// Show current hint message.
			AppUtils.showToastResource(appContext, R.string.exit_message);
		}
		else
			finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}
	
	/** Show the option-menu or handle the back key. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			// Returning true consumes the key, so the system menu does not open.
			case KeyEvent.KEYCODE_MENU:
				showOptionsMenu();
				return true;
			
			case KeyEvent.KEYCODE_BACK:
				onBackPressed();
				return true;
		}
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
			showOptionsMenu();
		
		return super.onOptionsItemSelected(item);
	}
	
	/** Pass the permission results to the permission helper. */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (permissionHelper != null)
			permissionHelper.handlePermissionResult(requestCode, permissions, grantResults, false);
	}
	
	/** Perform required actions to allow the force-close mechanism to work. */
	public final void handleStopIntent(Intent intent)
	{
		if (intent != null && intent.getBooleanExtra("ACTIVITY_STOP", false))
		{
			// Reset the boolean signal for possible future uses.
			intent.putExtra("ACTIVITY_STOP", false);
			// Close the current activity and also completely exit from application.
			finish();
			// Ends the whole process, not only this activity.
			System.exit(0);
		}
	}
}
