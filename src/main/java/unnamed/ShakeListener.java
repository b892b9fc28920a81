/*
 * On each shake while no training runs, takes the registry entry after the current currency and
 * records it as the registry's selection. It then plays two sounds and hands the new currency to
 * the activity.
 */
package unnamed;

import com.oblenex.currencyeyes.MainActivity;
import com.oblenex.currencyeyes.MultilingApplication;
import com.oblenex.currencyeyes.R;

/**
 * Changes the main screen's currency to the next one of the registry on each shake, and plays the
 * change and shake sounds. After the last currency the first one follows.
 */
public class ShakeListener
{
	public final MainActivity activity;
	
	public ShakeListener(MainActivity activity)
	{
		this.activity = activity;
	}
	
	public void onShake()
	{
		// A currency is being trained: its end resets the detector.
		if (MainActivity.isProcessing(activity))
			return;
		
		MultilingApplication application = (MultilingApplication) activity.getApplication();
		CurrencyRegistry registry = application.getPrefs().getRegistry();
		if (registry.entries.isEmpty())
			return;
		
		// Without a trained currency the first one is chosen.
		CurrencyPlural current = MainActivity.getCurrentCurrency(activity);
		// With no current currency the index is -1, so the step below lands on 0.
		int index = current != null ? registry.indexOf(current.code) : -1;
		// Wraps around: with three entries and the current one at index 2, (2 + 1) % 3 gives 0.
		// The empty check above keeps the divisor from being zero.
		index = (index + 1) % registry.entries.size();
		registry.selectedIndex = index;
		// The currency is looked up through the preferences by the chosen entry's code.
		CurrencyPlural currency = application.getPrefs().getCurrency(registry.entries.get(index).code);
		
		application.getSoundManager().playSound(MainActivity.getResourceIds(activity).changeSound);
		application.getSoundManager().playSound(R.raw.shake);
		
		activity.selectCurrency(currency);
	}
}
