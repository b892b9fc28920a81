/*
 * Sets the activity's scan-ready state before it asks the activity to try recognition, so that
 * tryRecognizeStatic already sees the sounds as ready.
 */
package unnamed;

import com.oblenex.currencyeyes.MainActivity;

/**
 * Told by the SoundManager when every sound of the chosen sound theme is loaded: the activity's
 * sounds are ready, and the flow goes on to choose the currency.
 */
public class PlaybackListener implements SoundManager.Listener
{
	public final MainActivity activity;
	
	public PlaybackListener(MainActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onSoundsLoaded()
	{
		MainActivity.setScanReady(activity, true);
		MainActivity.tryRecognizeStatic(activity);
	}
}
