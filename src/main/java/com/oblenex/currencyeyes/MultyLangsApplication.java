/*
 * Applies the user's saved language to the application's resources when it starts and again after
 * each configuration change. Both methods share state through SettingsActivity's static fields
 * systemLanguage and currentLanguage. The locale is overridden only when the saved language
 * differs from the system one.
 */
package com.oblenex.currencyeyes;

import android.app.Application;
import android.content.res.Configuration;

import java.util.Locale;

public class MultyLangsApplication extends Application {
    
    /**
     * @param newConfig Changed configuration args.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads the saved language if the static value has been cleared.
        if (SettingsActivity.currentLanguage==null || SettingsActivity.currentLanguage.isEmpty())
            SettingsActivity.currentLanguage = SettingsActivity.loadLanguage(this);
        // After a configuration change the saved locale is applied again whenever it differs from
        // the system language.
        if (!SettingsActivity.systemLanguage.equals(SettingsActivity.currentLanguage)) {
            Configuration newLocaleConfig = new Configuration();
            Locale locale = LocaleParser.parse(SettingsActivity.currentLanguage, "_", 
            		SettingsActivity.systemLanguage);
            // Setting the default as well keeps locale-dependent code in step with the resources.
            Locale.setDefault(locale);
            newLocaleConfig.locale = locale;
            getResources().updateConfiguration(newLocaleConfig, getResources()
                    .getDisplayMetrics());
        }
    }
    
    /**
     * Remember system default language and apply the saved one if it differs.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Read before any override, because Locale.setDefault below changes what getDefault
        // returns afterwards.
        SettingsActivity.systemLanguage = Locale.getDefault().getLanguage();
        SettingsActivity.currentLanguage = SettingsActivity.loadLanguage(this);
        if (!SettingsActivity.systemLanguage.equals(SettingsActivity.currentLanguage)) {
            Configuration config = new Configuration();
			Locale locale = LocaleParser.parse(SettingsActivity.currentLanguage, "_", 
            		SettingsActivity.systemLanguage);
            Locale.setDefault(locale);
            config.locale = locale;
            getResources().updateConfiguration(config,
                    getResources().getDisplayMetrics());
        }
    }
}
