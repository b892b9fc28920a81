/*
 * A Runnable holding only the activity, whose run sets the activity's message-shown state to false
 * through MainActivity.setMessageShown.
 */
package unnamed;

import com.oblenex.currencyeyes.MainActivity;

/**
 * Runs 2000 ms after a result was announced and clears the message lock, so the next result can
 * be announced.
 */
public class MessageReset implements Runnable
{
	public final MainActivity activity;
	
	public MessageReset(MainActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
	{
		MainActivity.setMessageShown(activity, false);
	}
}
