/*
 * Handles both buttons of the module offer dialog. It always clears the dialog-shown flag first,
 * then either opens the store page of the currency package for the location or selects the default
 * currency.
 */
package unnamed;

import android.content.DialogInterface;

import com.oblenex.currencyeyes.MainActivity;
import com.oblenex.currencyeyes.MultilingApplication;

/**
 * The answer to ModuleInstaller's offer. Install opens the store page of the location's currency
 * module (the currencies refresh when the package arrives); no goes on with the default currency.
 */
public class FocusListener implements DialogInterface.OnClickListener
{
	public final MainActivity activity;
	
	public FocusListener(MainActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		MainActivity.setDialogShown(activity, false);
		MultilingApplication application = (MultilingApplication) activity.getApplication();
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			// The offered location, as MainActivity.tryRecognizeCurrency chose it.
			String location = application.getPrefs().currency;
			// A saved currency of "default" means none was chosen, so the location the main screen
			// detected is used instead.
			if ("default".equals(location))
				location = MainActivity.getDetectedLocation(activity);
			application.getSecurity().openStorePage(PackageNames.forCurrency(location), null);
		}
		else
			activity.selectCurrency(application.getPrefs().getDefaultCurrency());
	}
}
