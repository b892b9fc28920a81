package unnamed;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationHelper implements LocationListener {

    /**
     * Context
     */
    public Context context;

    /**
     * Location manager
     */
    public LocationManager locationManager = null;

    /**
     * {@link HandlerThread}
     */
    public HandlerThread handlerThread = new HandlerThread(LocationHelper.class.getCanonicalName());

    /**
     * {@link Handler} for the callback
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Location
     */
    public Location location = null;

    /**
     * Latitude
     */
    public double latitude = 0;

    /**
     * Longitude
     */
    public double longitude = 0;

    /**
     * Locale
     */
    public Locale locale = null;

    /**
     * Callback
     */
    public LocationCallback callback = null;

    /**
     * Whether a location was obtained
     */
    public boolean hasLocation = false;

    /**
     * Whether listening for updates
     */
    public boolean listening = false;

    /**
     * Whether paused
     */
    public boolean paused = true;

    /**
     * Returns whether a {@link Location} is available
     * @return <b>true</b> if a {@link LocationManager} exists and a location was obtained,
     * otherwise <b>false</b>
     */
    public boolean isAvailable() {
        return locationManager != null && hasLocation;
    }

    /**
     * Interface
     */
    public interface LocationCallback {

        /**
         * Called with the result of a location lookup
         * @param result result flag
         * @param provider provider
         * @param address address parts
         */
        void onLocationResult(boolean result, String provider, String[] address);
    }

    /**
     * Requests {@link LocationManager} last known {@link Location}
     */
    public final boolean requestLastKnownLocation(String provider) {
        // This returns false only when there is no location manager. It still returns true when no
        // last known location exists.
        if (locationManager == null)
            return false;

        location = locationManager.getLastKnownLocation(provider);
        hasLocation = (location != null);

        // hasLocation is set even if handleLocation then drops the location because the helper is
        // paused.
        if (hasLocation) handleLocation(location);

        return true;
    }

    /**
     * Handles the {@link Location} when it changes
     * @param location {@link Location}
     * @return <b>true</b> when a location has been received,
     * otherwise <b>false</b> if {@link #paused} or location is null
     */
    public final boolean handleLocation(final Location location) {
        // The constructor sets paused to true, so locations are ignored until paused is cleared.
        if (paused || location == null)
            return false;

        this.location = location;

        latitude = location.getLatitude();
        longitude = location.getLongitude();

        // The English fallback is stored in locale, so later lookups reuse it.
        Locale targetLocale = locale;
        if (targetLocale == null)
            locale = (targetLocale = Locale.ENGLISH);

        // The lookup may wait on the network, so it runs on the helper's thread.
        final Locale lookupLocale = targetLocale;
        new Handler(handlerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                getAddressAsync(lookupLocale, location.getLatitude(), location.getLongitude());
            }
        });

        return true;
    }

    /**
     * Looks up the {@link Address} of the coordinates and posts it to the main thread.
     * @param targetLocale targeted {@link Locale}
     * @param latitude target latitude
     * @param longitude target longitude
     */
    private void getAddressAsync(Locale targetLocale, double latitude, double longitude) {
        // handleLocation never passes null. This fallback only covers other callers.
        if (targetLocale == null)
            targetLocale = Locale.getDefault();

        Address address = null;

        // The address stays null when the lookup throws IOException or finds nothing. The runnable
        // is posted either way, so a result is always delivered.
        Geocoder geocoder = new Geocoder(context, targetLocale);
        try {
            // At most one address is requested, and only the first is used.
            List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 1);

            if (addressList != null && addressList.size() > 0) {
                address = addressList.get(0);
            }
        } catch (IOException ignored) {
            /* We tried and so let's leave it */
        }

        // The handler is bound to the main looper, so LocationRunnable runs on the main thread.
        handler.post(new LocationRunnable(this, address));
    }

    /**
     * Returns the callback of the helper
     */
    public static LocationCallback getCallback(LocationHelper helper) {
        return helper.callback;
    }

    /**
     * Returns the locale of the helper
     */
    public static Locale getLocale(LocationHelper helper) {
        return helper.locale;
    }

    /**
     * Returns whether the helper obtained a location
     */
    public static boolean isLocationObtained(LocationHelper helper) {
        return helper.hasLocation;
    }

    /**
     * Creates the helper and obtains the location service
     * @param context Context
     */
    public LocationHelper(Context context) {
        this.context = context;

        hasLocation = false;
        paused = true;

        // If no location service is returned, isAvailable stays false and requestLastKnownLocation
        // returns false.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onLocationChanged(Location location) {
        handleLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) { }

    @Override
    public void onProviderEnabled(String provider) {
        // Enabling a provider re-reads its last known location right away.
        requestLastKnownLocation(provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }
}
