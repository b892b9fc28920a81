/*
 * Shows the settings as a header list plus one page at a time. When the layout has separate header
 * and content containers, both are visible side by side. Otherwise a single container swaps the
 * list for a page and back through the back stack. The four pages are registered in onCreate in a
 * fixed order, and onHeaderSelected receives positions in that order. Fragments are tagged with
 * their class names, which is how a voice data result is routed only while the accessibility page
 * is attached.
 */
package com.oblenex.currencyeyes;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import unnamed.AccessibilitySettingsFragment;
import unnamed.BackStackListener;
import unnamed.ChangeSettingsFragment;
import unnamed.GeneralSettingsFragment;
import unnamed.HostActivity;
import unnamed.LocaleHelper;
import unnamed.SettingsFragment;
import unnamed.SettingsHeaders;
import unnamed.SettingsPages;
import unnamed.SupportActionBar;
import unnamed.WalletSettingsFragment;

public class SettingsActivity extends HostActivity implements SettingsHeaders.OnHeaderSelectedListener {

    public Context appContext = null;
    /**
     * Filled in onCreate with positions 0 to 3: general, wallet, change and accessibility.
     */
    public SettingsPages settingsPages = new SettingsPages();
    public FragmentManager fragmentManager = null;
    /**
     * True only when the layout holds both the header and the content container. It is fixed in
     * onCreate.
     */
    public boolean dualPane = false;
    /**
     * Records whether the last show call succeeded. While it is false, header selections are
     * ignored.
     */
    public boolean fragmentShown = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Fragments are added under their class name as tag, so this finds the accessibility page
        // only while it is attached.
        SettingsFragment fragment = (SettingsFragment) fragmentManager.findFragmentByTag(
                AccessibilitySettingsFragment.class.getName()
        );
        if (fragment == null || !(fragment instanceof AccessibilitySettingsFragment))
            return;

        TtsService.handleVoiceDataResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int requestedOrientation = ( ((MultilingApplication) getApplication()).getPrefs().landscape ?
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT );
        setRequestedOrientation(requestedOrientation);
        // The layout follows the landscape preference, and dualPane is then taken from whichever
        // containers that layout actually holds.
        setContentView(( requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ?
                R.layout.settings_land : R.layout.settings_port ));
        appContext = getApplicationContext();

        final SupportActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(((MultilingApplication) getApplication()).getIcon());
        actionBar.setDisplayShowHomeEnabled(true);

        settingsPages.addPage(new SettingsPages.Page(
                GeneralSettingsFragment.class.getName(),
                getString(R.string.pref_general_category_title)
        ));
        settingsPages.addPage(new SettingsPages.Page(
                WalletSettingsFragment.class.getName(),
                getString(R.string.pref_wallet_category_title)
        ));
        settingsPages.addPage(new SettingsPages.Page(
                ChangeSettingsFragment.class.getName(),
                getString(R.string.pref_change_category_title)
        ));
        settingsPages.addPage(new SettingsPages.Page(
                AccessibilitySettingsFragment.class.getName(),
                getString(R.string.pref_accessibility_category_title)
        ));

        dualPane = (
                findViewById(R.id.flSettingsHeaders) != null &&
                        findViewById(R.id.flSettingsContent) != null
        );
        fragmentManager = getFragmentManager();
        // In single pane with an empty container, position 0 is ignored and only the header list
        // is added. In dual pane, the header list and page 0 are shown together. A recreated
        // screen keeps the fragments restored from its saved state.
        fragmentShown = ( savedInstanceState != null || ( dualPane ? showDualPane(0) : showSinglePane(0) ) );

        // Registered after the first show, so the initial transaction is already queued before
        // this listener exists.
        fragmentManager.addOnBackStackChangedListener(new BackStackListener(this));

        if (((MultilingApplication) getApplication()).getUpdater() != null)
            ((MultilingApplication) getApplication()).getUpdater().update(false);
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return ( super.onCreateOptionsMenu(menu) );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // With a page pushed in single pane, Up returns to the header list. With an empty
                // back stack, including any dual pane state, it closes the screen.
                if (fragmentManager.getBackStackEntryCount() > 0)
                    fragmentManager.popBackStack();
                else
                    finish();
                break;
        }

        return ( super.onOptionsItemSelected(item) );
    }

    public static boolean isFragmentShown(SettingsActivity activity) { return ( activity.fragmentShown ); }

    public static FragmentManager getSettingsFragmentManager(SettingsActivity activity) { return ( activity.fragmentManager ); }

    @Override
    public void onHeaderSelected(int position) {
        // A failed originality check blocks navigation, and isSecurityFailed also shows its toast.
        if (((MultilingApplication) getApplication()).isSecurityFailed() || !fragmentShown)
            return;

        fragmentShown = ( dualPane ? showDualPane(position) : showSinglePane(position) );
    }

    /**
     * Single pane: the first call fills the empty container with the header list. Later calls
     * replace it with the page at position. Returns false, with nothing committed, in dual pane,
     * when the headers cannot be built, or when the page is missing, a header, or cannot create
     * its fragment.
     */
    public final boolean showSinglePane(int position) {
        if (dualPane)
            return ( false );

        final FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        String title = null;
        // With the container empty, position is ignored and the title is just the settings label.
        if (fragmentManager.findFragmentById(R.id.flSettingsContainer) == null) {
            final SettingsHeaders headers = SettingsHeaders.newInstance(settingsPages.getPages());
            if (headers == null)
                return ( false );
            ft.add(R.id.flSettingsContainer, headers, SettingsHeaders.class.getName());
            title = ((MultilingApplication) getApplication()).getTitleFor(getString(R.string.settings_label));
        } else {
            SettingsPages.Page page = settingsPages.getPage(position);
            if (page == null || page.isHeader())
                return ( false );
            SettingsFragment fragment = page.createFragment(appContext);
            if (fragment == null)
                return ( false );

            ft.replace(R.id.flSettingsContainer, fragment, fragment.getClass().getName());
            // Put on the back stack so back or Up restores the header list that the page replaced.
            ft.addToBackStack(null);
            title = ((MultilingApplication) getApplication()).getTitleFor(
                    getString(
                            R.string.settings_name,
                            getString(R.string.settings_label),
                            page.title
                    )
            );
        }
        // The title is set before commit, which only schedules the transaction.
        setTitle(title);

        ft.commit();

        return ( true );
    }

    /**
     * Dual pane: adds the header list if its container is empty, then adds or replaces the content
     * page at position, with no back stack. When the page is missing or a header, nothing is
     * committed, not even the header list.
     */
    public final boolean showDualPane(int position) {
        if (!dualPane)
            return ( false );

        final FragmentTransaction ft = fragmentManager.beginTransaction();
        // Built on every call, but added only when the header container is still empty.
        SettingsHeaders headers = SettingsHeaders.newInstance(settingsPages.getPages());
        if (headers == null)
            return ( false );
        if (fragmentManager.findFragmentById(R.id.flSettingsHeaders) == null)
            ft.add(R.id.flSettingsHeaders, headers, SettingsHeaders.class.getName());

        boolean result = false;
        SettingsPages.Page page = settingsPages.getPage(position);
        if (page != null && !page.isHeader()) {
            SettingsFragment fragment = page.createFragment(appContext);
            if (fragment == null)
                return ( false );
            // The first page is added without animation. Later switches fade the old page out and
            // the new one in.
            if (fragmentManager.findFragmentById(R.id.flSettingsContent) == null)
                ft.add(R.id.flSettingsContent, fragment, fragment.getClass().getName());
            else {
                ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                ft.replace(R.id.flSettingsContent, fragment, fragment.getClass().getName());
            }
            result = true;

            ft.commit();

            setTitle(
                    ((MultilingApplication) getApplication()).getTitleFor(
                            getString(
                                    R.string.settings_name,
                                    getString(R.string.settings_label),
                                    page.title)
                    )
            );
        }

        return ( result );
    }

    /**
     * Reads the same preference key and default (false) that the application's getPrefs uses,
     * directly from the default preferences.
     */
    public static boolean isLandscapeOrientation(Context context) {
        return ( android.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.getString(R.string.key_orientation_landscape), false) );
    }
}
