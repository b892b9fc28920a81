/*
 * The action bar wrapper is built once and kept, while getSupportFragmentManager wraps the
 * platform fragment manager anew on every call.
 */
package unnamed;

import android.app.Activity;

/**
 * Base of the app's screens: gives the action bar and the fragment manager under the names the
 * screens use.
 */
public class HostActivity extends Activity {

    public SupportActionBar supportActionBar = null;

    public SupportActionBar getSupportActionBar() {
        if (supportActionBar == null)
            supportActionBar = new SupportActionBar(getActionBar());
        return ( supportActionBar );
    }

    public FragmentManagerCompat getSupportFragmentManager() {
        return ( new FragmentManagerCompat(getFragmentManager()) );
    }
}
