/*
 * Keeps the language of the most recently wrapped context in a static field, and can build a copy
 * of a Resources object that resolves strings for another locale. wrap returns the context it
 * gets, so the device configuration decides the language, and localize leaves the resources it is
 * given unchanged.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;

import java.util.Locale;

/**
 * Wraps the contexts of the application and its screens, and localizes the resources of currency
 * modules. The app has no language setting of its own, so the device language is the one applied.
 */
public class LocaleHelper {

    /**
     * Captured once when the class loads, so a later change of the default locale does not show up
     * here.
     */
    public static final Locale DEFAULT_LOCALE = Locale.getDefault();
    public static final int DEFAULT_DIR = View.LAYOUT_DIRECTION_LOCALE;

    /** The language of the last wrapped context. */
    public static String language = DEFAULT_LOCALE.getLanguage();

    public static Context wrap(Context context) {
        // Takes the first locale of the configuration's list, for example "en" from en-US.
        language = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        return ( context );
    }

    /**
     * Hands over to the one-argument wrap and returns the same context.
     */
    public static Context wrap(Context context, SharedPreferences preferences) {
        return ( wrap(context) );
    }

    public static Resources localize(Resources resources, Locale locale) {
        // The configuration is copied so that setLocale does not alter the one the given resources
        // use.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        return ( new Resources(resources.getAssets(), resources.getDisplayMetrics(), configuration) );
    }
}
