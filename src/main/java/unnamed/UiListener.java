/*
 * Maps the options menu's item ids to actions with a switch, and an id outside 0 to 6 does
 * nothing. Closing the menu clears the activity's dialog-shown state, so the menu may be opened
 * again.
 */
package unnamed;

import android.content.Intent;

import com.oblenex.currencyeyes.MainActivity;
import com.oblenex.currencyeyes.MultilingApplication;
import com.oblenex.currencyeyes.SettingsActivity;
import com.oblenex.currencyeyes.TipsnTricksActivity;

/**
 * Carries out the choices of the main screen's options-menu. Item ids: 0 settings, 1 torch,
 * 2 focus, 3 tips and tricks, 4 become a donator, 5 send problems, 6 exit.
 */
public class UiListener implements OptionsMenu.Listener
{
	public final MainActivity activity;
	
	public UiListener(MainActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onItemSelected(int id)
	{
		MultilingApplication application = (MultilingApplication) activity.getApplication();
		switch (id)
		{
		case 0: // Open the settings.
			activity.startActivity(new Intent(activity, SettingsActivity.class));
			break;
		
		case 1: // Toggle the flash-light and store it.
			// The new state is the opposite of the stored flashOn setting, so the toggle follows
			// the settings, not the camera.
			MainActivity.setFlashlightStatic(activity, !application.getPrefs().flashOn, true);
			break;
		
		case 2: // Focus the camera.
			MainActivity.requestFocusStatic(activity);
			break;
		
		case 3: // Open the tips and tricks.
			activity.startActivity(new Intent(activity, TipsnTricksActivity.class));
			break;
		
		case 4: // Open the application's store page, where a donation can be chosen.
			application.getSecurity().openStorePage(MultilingApplication.packageName, null);
			break;
		
		case 5: // Send the log by e-mail.
			MainActivity.sendLogReport(activity);
			break;
		
		case 6: // Leave the main screen.
			activity.finish();
			break;
		}
	}
	
	@Override
	public void onMenuClosed()
	{
		// Runs on every close, whether or not an item was chosen.
		MainActivity.setDialogShown(activity, false);
	}
}
