/*
 * Delivers a geocoding result on the main thread. With no callback it does nothing, a null address
 * reports failure, and otherwise it reports success with the lower-cased country code and three
 * address parts.
 */
package unnamed;

import android.location.Address;

import java.util.Locale;

/**
 * Posted by LocationHelper to the main thread with the address found for a location, or null when
 * none was found. It hands the result to the helper's callback: the country code in lower case
 * (as the currency location) and the address parts.
 */
public class LocationRunnable implements Runnable
{
	public final LocationHelper helper;
	public final Address address;
	
	public LocationRunnable(LocationHelper helper, Address address)
	{
		this.helper = helper;
		this.address = address;
	}
	
	@Override
	public void run()
	{
		// The callback is fetched when run executes, not when the runnable is built.
		LocationHelper.LocationCallback callback = LocationHelper.getCallback(helper);
		if (callback == null)
			return;
		
		if (address == null)
		{
			callback.onLocationResult(false, null, null);
			return;
		}
		
		// "US" becomes "us", the code of the currency location, whatever the device language.
		String countryCode = address.getCountryCode();
		// A missing country code is passed on as null, not lower-cased.
		callback.onLocationResult(true, countryCode != null ? countryCode.toLowerCase(Locale.ENGLISH) : null,
			new String[] { address.getCountryName(), address.getAdminArea(), address.getLocality() });
	}
}
