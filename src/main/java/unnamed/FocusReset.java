/*
 * A Runnable that starts an auto-focus on the main screen's current camera, passing the activity
 * as the callback.
 */
package unnamed;

import android.hardware.Camera;

import com.oblenex.currencyeyes.MainActivity;

/**
 * Runs 500 ms after MainActivity.triggerAutoFocus cancelled the running focus, and hands the
 * focus request to the camera. The camera answers in MainActivity.onAutoFocus, which plays the
 * focusing sound and clears the focusing flag.
 */
public class FocusReset implements Runnable
{
	public final MainActivity activity;
	
	public FocusReset(MainActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
	{
		// The camera is released and set to null in onPause, which also resets the focus state.
		Camera camera = MainActivity.getCamera(activity);
		// Without this check, a run after onPause would call autoFocus on null.
		if (camera != null)
			camera.autoFocus(activity);
	}
}
