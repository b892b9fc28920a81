/*
 * Resets the settings screen's title once its fragment back stack is empty in single pane, using
 * the application's title built from the settings label.
 */
package unnamed;

import android.app.FragmentManager;

import com.oblenex.currencyeyes.MultilingApplication;
import com.oblenex.currencyeyes.R;
import com.oblenex.currencyeyes.SettingsActivity;

/**
 * In single pane, a page popped off the back stack leaves the header list, so the title goes back
 * to the one the header list was shown with.
 */
public class BackStackListener implements FragmentManager.OnBackStackChangedListener {

    public SettingsActivity activity = null;

    public BackStackListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackStackChanged() {
        // In dual pane, or while any page is still on the stack, the title is left as the shown
        // page set it.
        if (activity.dualPane || SettingsActivity.getSettingsFragmentManager(activity).getBackStackEntryCount() > 0)
            return;

        activity.setTitle(((MultilingApplication) activity.getApplication()).getTitleFor(
                activity.getString(R.string.settings_label)
        ));
    }
}
