/*
 * Called with the outcome of a permission request. It ignores the three lists and starts the four
 * steps in a fixed order through MainActivity's static helpers.
 */
package unnamed;

import com.oblenex.currencyeyes.MainActivity;

/**
 * Gets the sorted camera and location permissions and starts the main flow's steps: the camera,
 * the location detection, the speech step and the sound loading. Each step that ends calls
 * MainActivity.tryRecognizeCurrency, and the last one chooses the currency.
 */
public class PermissionCallback implements Listeners.Listener
{
	public final MainActivity activity;
	
	public PermissionCallback(MainActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onPermissionsResult(String[] granted, String[] denied, String[] permanentlyDenied)
	{
		// Each step checks the permission it needs by itself.
		MainActivity.openCamera(activity);
		MainActivity.startLocationDetection(activity);
		MainActivity.startVoicePrompt(activity);
		MainActivity.loadCurrencyResources(activity);
	}
}
