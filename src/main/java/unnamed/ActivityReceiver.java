/*
 * Dispatches the main screen's local broadcasts by action. A speech status that ends the speech
 * step records whether speech is active, marks speech ready and retries recognition. A stop
 * request goes to MainActivity.dispatchStopIntent, and an update notice only counts up
 * pendingUpdate in the preferences. Any other action is ignored.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblenex.currencyeyes.MainActivity;
import com.oblenex.currencyeyes.MainBroadcastReceiver;
import com.oblenex.currencyeyes.MultilingApplication;
import com.oblenex.currencyeyes.TtsService;

/**
 * MainActivity's local receiver: the speech service's status (the end of the speech step), the
 * request to close, and the changed currency modules, applied at the next resume.
 */
public class ActivityReceiver extends BroadcastReceiver
{
	public final MainActivity activity;
	
	public ActivityReceiver(MainActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (TtsService.ACTION_STATUS.equals(action))
		{
			// A missing status gives -1, which matches neither checked status, so such an intent
			// does nothing; a missing INFO, or any text other than "Success", counts as failure.
			int status = intent.getIntExtra(TtsService.STATUS, -1);
			boolean success = "Success".equals(intent.getStringExtra(TtsService.INFO));
			// An engine that starts reports INITIALIZED and then, whether new or already running,
			// VOICE_LOADED once the voice is set or refused. An engine that fails to start reports
			// only an unsuccessful INITIALIZED. Either way the speech step ends, spoken or not.
			if (status == TtsService.TTS_STATUS_VOICE_LOADED || (status == TtsService.TTS_STATUS_INITIALIZED && !success))
			{
				MainActivity.setSpeechActive(activity, success);
				MainActivity.setSpeechReady(activity, true);
				MainActivity.tryRecognizeStatic(activity);
			}
		}
		else if (MainBroadcastReceiver.STOP_ACTION.equals(action))
			MainActivity.dispatchStopIntent(activity, intent);
		else if (MainBroadcastReceiver.UPDATE_ACTION.equals(action))
			((MultilingApplication) activity.getApplication()).getPrefs().pendingUpdate++;
	}
}
