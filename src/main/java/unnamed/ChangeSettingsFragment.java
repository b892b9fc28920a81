/*
 * Shows the preferences of pref_change, added after the base fragment's onCreate has run.
 */
package unnamed;

import android.os.Bundle;

import com.oblenex.currencyeyes.R;

public class ChangeSettingsFragment extends SettingsFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_change);
    }
}
