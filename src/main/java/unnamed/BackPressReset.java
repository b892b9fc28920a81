/*
 * A Runnable that clears the main screen's pending-exit flag through MainActivity.setExitPending;
 * it holds only the activity it acts on.
 */
package unnamed;

import com.oblenex.currencyeyes.MainActivity;

/**
 * Runs 2500 ms after a first back press and clears the exit request, so only a second press
 * within that time closes the main screen.
 */
public class BackPressReset implements Runnable
{
	public final MainActivity activity;
	
	public BackPressReset(MainActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
	{
		MainActivity.setExitPending(activity, false);
	}
}
