/*
 * Shows a help screen of six tabs over a pager. Each tab gets its own inflated text view, and the
 * pager builds pages from two parallel resource tables indexed by position. Orientation and title
 * come from the shared application object. That object also supplies the donator list adapter and
 * the currency module store, which pages read back through the getters. Help pages report sounds
 * through onPageSound, which either plays a sound or pauses the shared sound pool.
 */
package com.oblenex.currencyeyes;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.Calendar;

import unnamed.FragmentManagerCompat;
import unnamed.FragmentPagerAdapterCompat;
import unnamed.HelpFragment;
import unnamed.HelpList;
import unnamed.HostActivity;
import unnamed.LocaleHelper;
import unnamed.PackageNames;
import unnamed.SoundManager;
import unnamed.SupportActionBar;
import unnamed.TabPostRunnable;

/**
 * Help screen with a tab strip over a pager of six fixed pages. It also plays the sounds that
 * help fragments ask for.
 */
public class HelpActivity extends HostActivity implements HelpFragment.PageSoundListener {

    /**
     * Feeds the pager one page per title, so the title array alone sets the page count. getItem's
     * tables hold six entries, so the count must not exceed six.
     */
    public class TitlesPagerAdapter extends FragmentPagerAdapterCompat {

        public String[] titles = null;

        public TitlesPagerAdapter(FragmentManagerCompat mgr, String[] titles) {
            super(mgr);
            this.titles = titles;
        }

        @Override
        public int getCount() {
            // A null title array gives zero pages instead of failing.
            return ( this.titles != null ? this.titles.length : 0 );
        }

        @Override
        public android.app.Fragment getItem(int position) {
            // about, donation, donators, changes, currencies (items 0: the module store), tips
            if (position == 2)
                return ( new HelpFragment() );
            // texts and items are parallel by position. For example, position 4 gets the
            // currencies text and a zero item id, which is passed on as is.
            final int[] texts = { R.string.about_text, R.string.donation_text, 0, R.string.changes_text, R.string.currencies_text, R.string.tips_title };
            final int[] items = { R.array.about_items, R.array.donation_items, 0, R.array.changes_items, 0, R.array.tips_text };
            // Position 0, for example, becomes newPage(about_text, about_items).
            return ( unnamed.BaseFragment.newPage(texts[position], items[position]) );
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // tabs get custom views, so pages have no titles
            return ( null );
        }

        @Override
        public int getItemPosition(Object object) {
            // -2 is POSITION_NONE: pages are always recreated
            return ( -2 );
        }
    }

    /**
     * Set in onCreate and used to inflate the tab views.
     */
    public Context appContext = null;
    public ViewPager pager = null;
    public TabLayout tabLayout = null;
    /**
     * This field and the next stay null until the end of onCreate, which fills them from the
     * application object so pages can fetch them through the getters.
     */
    public HelpList.HelpListAdapter helpListAdapter = null;
    public PackageNames.Store packageStore = null;

    @Override
    public void onPageSound(int soundId) {
        // -1 is a pause request: every active stream of the shared pool is paused, but only when
        // sound is enabled and loaded and a pool exists. Any other id is played as given.
        if (soundId != -1) {
            ((MultilingApplication) getApplication()).getSoundManager().playSound(soundId);
        } else {
            SoundManager soundManager = ((MultilingApplication) getApplication()).getSoundManager();
            if (soundManager.enabled && soundManager.loaded) {
                SoundPool soundPool = soundManager.soundPool;
                if (soundPool != null)
                    soundPool.autoPause();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The landscape preference picks a sensor-driven landscape or portrait lock, which lets
        // the screen flip within that orientation.
        final int requestedOrientation = ( ((MultilingApplication) getApplication()).getPrefs().landscape ?
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT );
        setRequestedOrientation(requestedOrientation);
        // The help category name is combined with the current app title by getTitleFor.
        setTitle(((MultilingApplication) getApplication()).getTitleFor(getString(R.string.pref_help_category_title)));
        setContentView(R.layout.help);
        appContext = getApplicationContext();

        final SupportActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(((MultilingApplication) getApplication()).getIcon());
        actionBar.setDisplayShowHomeEnabled(true);

        pager = (ViewPager) findViewById(R.id.pagerHelp);
        final String[] pageTitles = new String[]{
                getString(R.string.about_label),
                getString(R.string.donation_label),
                getString(R.string.donators_label),
                getString(R.string.changes_label),
                getString(R.string.currencies_label),
                getString(R.string.tips_and_tricks_label)
        };
        final TitlesPagerAdapter adapter = new TitlesPagerAdapter(
                getSupportFragmentManager(),
                pageTitles
        );
        pager.setAdapter(adapter);

        tabLayout = (TabLayout) findViewById(R.id.tabsHelp);
        tabLayout.setupWithViewPager(pager);
        // setupWithViewPager has just created one tab per adapter page, so tab i lines up with
        // titles[i].
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // Inflated with no parent, so the view is detached until setCustomView takes it.
            TextView tvTab = (TextView) LayoutInflater.from(appContext).inflate(R.layout.help_tab, null);
            tvTab.setText(adapter.titles[i]);
            tab.setCustomView(tvTab);
        }
        // post queues the runnable behind the messages already waiting on the UI thread, so it
        // runs after this onCreate returns.
        pager.post(new TabPostRunnable(this, pageTitles));

        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        final int currentYear = calendar.get(Calendar.YEAR);
        ((TextView) findViewById(R.id.tvHelpCopyright)).setText(getString(
                currentYear > 2012 ? R.string.about_copyright_long : R.string.about_copyright_short,
                2012,
                currentYear
        ));

        helpListAdapter = ((MultilingApplication) getApplication()).getDonators().getAdapter();
        packageStore = ((MultilingApplication) getApplication()).getCurrencyModules().getStore();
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
        // Up finishes this screen. The item is still passed to the base class afterwards, and its
        // result is returned.
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return ( super.onOptionsItemSelected(item) );
    }

    public static ViewPager getPager(HelpActivity activity) { return ( activity.pager ); }
    public static TabLayout getTabLayout(HelpActivity activity) { return ( activity.tabLayout ); }

    public HelpList.HelpListAdapter getHelpListAdapter() { return ( helpListAdapter ); }

    public PackageNames.Store getPackageStore() { return ( packageStore ); }
}
