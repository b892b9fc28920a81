/*
 * Forwards transactions and tag lookups to the wrapped platform FragmentManager without adding
 * behaviour; HostActivity makes a new wrapper on each call.
 */
package unnamed;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

/**
 * The platform fragment manager under the support library's name, with what the pager adapter
 * uses.
 */
public class FragmentManagerCompat {

    public FragmentManager fragmentManager;

    public FragmentManagerCompat(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public FragmentTransaction beginTransaction() {
        return ( fragmentManager.beginTransaction() );
    }

    public Fragment findFragmentByTag(String tag) {
        return ( fragmentManager.findFragmentByTag(tag) );
    }
}
