/*
 * Tests for HelpActivity's tabbed pages and for the tips list screen. startHelp opens Help with a
 * TabIndex extra and drains the main looper; showTab clicks a tab's view as a user would and
 * drains it again, so the pager's page change has been applied. The tests read the pager and the
 * tab layout through HelpActivity's static getters and compare each page's title and row count
 * with the string arrays in resources. The donators test watches Robolectric's sound pool to see
 * when that page plays its sound.
 */
package com.oblenex.currencyeyes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

import unnamed.HelpFragment;

/** Help's pages under their tabs, and the tips list. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest
{
	MultilingApplication app = (MultilingApplication) RuntimeEnvironment.getApplication();
	
	HelpActivity startHelp(int tab)
	{
		Intent intent = new Intent(app, HelpActivity.class).putExtra("TabIndex", tab);
		HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}
	
	void showTab(HelpActivity activity, int tab)
	{
		// Clicking the tab view, rather than setting the pager item, also exercises the link from
		// tabs to pager.
		HelpActivity.getTabLayout(activity).getTabAt(tab).view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	@Test
	public void opensAtTheNamedPageAndShowsEachPage()
	{
		// Index 3 is the changes page, as the label of its custom tab view shows.
		HelpActivity activity = startHelp(3);
		ViewPager pager = HelpActivity.getPager(activity);
		TabLayout tabs = HelpActivity.getTabLayout(activity);
		assertEquals(3, pager.getCurrentItem());
		assertEquals(6, tabs.getTabCount());
		assertEquals(app.getString(R.string.changes_label), ((TextView) tabs.getTabAt(3).getCustomView()).getText().toString());
		assertTrue(tabs.getTabAt(3).view.isSelected());
		assertFalse(tabs.getTabAt(0).view.isSelected());
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		assertTrue(((TextView) activity.findViewById(R.id.tvHelpCopyright)).getText().toString().endsWith(year + " Oblenex"));
		
		// Both arrays run in tab order 0 to 5: each page's title string and the size of the string
		// array its list shows.
		int[] titles = { R.string.about_text, R.string.donation_text, R.string.donation_text_5,
			R.string.changes_text, R.string.currencies_text, R.string.tips_title };
		int[] rows = { app.getResources().getStringArray(R.array.about_items).length,
			app.getResources().getStringArray(R.array.donation_items).length,
			app.getResources().getStringArray(R.array.donators).length,
			app.getResources().getStringArray(R.array.changes_items).length,
			app.getResources().getStringArray(R.array.currency_modules).length,
			app.getResources().getStringArray(R.array.tips_text).length };
		// For every tab the pager must switch, the tab must be selected, and the page must show
		// the expected title and one row per array item.
		for (int i = 0; i < 6; i++)
		{
			showTab(activity, i);
			assertEquals(i, pager.getCurrentItem());
			assertTrue(tabs.getTabAt(i).view.isSelected());
			// Only the shown page is in the pager.
			assertEquals(1, pager.getChildCount());
			View page = pager.getChildAt(0);
			assertEquals(app.getString(titles[i]), ((TextView) page.findViewById(R.id.tvListTitle)).getText().toString());
			assertEquals(rows[i], ((ListView) page.findViewById(android.R.id.list)).getAdapter().getCount());
		}
	}
	
	@Test
	public void aPageOutOfRangeLeavesTheFirst()
	{
		// 9 lies beyond the six tabs, so Help stays on page 0 instead of failing.
		assertEquals(0, HelpActivity.getPager(startHelp(9)).getCurrentItem());
	}
	
	@Test
	public void donatorsPagePlaysItsSoundWhenShown()
	{
		// Loading the sound first lets the shadow pool record plays of it.
		app.getSoundManager().loadSound(R.raw.donators);
		ShadowSoundPool pool = shadowOf(app.getSoundManager().soundPool);
		HelpActivity activity = startHelp(2);
		assertTrue(pool.wasResourcePlayed(R.raw.donators));
		
		// Clearing the record isolates each step: leaving page 2 must not play the sound, and
		// returning to it must.
		pool.clearPlayed();
		showTab(activity, 0);
		assertFalse(pool.wasResourcePlayed(R.raw.donators));
		showTab(activity, 2);
		assertTrue(pool.wasResourcePlayed(R.raw.donators));
		
		// A pager that marks the page shown before attaching it.
		pool.clearPlayed();
		HelpFragment early = new HelpFragment();
		early.setUserVisibleHint(true);
		// commitNow attaches the fragment at once, so any play has already happened at the
		// assertion, which shows that a HelpFragment built without arguments and already marked
		// visible plays the donators sound when it is attached.
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, early).commitNow();
		assertTrue(pool.wasResourcePlayed(R.raw.donators));
	}
	
	@Test
	public void tipsListAllTipsInTheSetOrientation()
	{
		// The landscape flag is stored before the activity is built, so it is in force at
		// creation.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putBoolean(app.getString(R.string.key_orientation_landscape), true).commit();
		TipsnTricksActivity activity = Robolectric.buildActivity(TipsnTricksActivity.class).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		
		String[] tips = app.getResources().getStringArray(R.array.tips_text);
		ListView list = activity.getListView();
		assertEquals(tips.length, list.getAdapter().getCount());
		for (int i = 0; i < tips.length; i++)
		{
			// A null convertView makes each row inflate fresh, so the text of every tip is
			// checked, not only of the rows on screen.
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(tips[i], ((TextView) row.findViewById(R.id.menu_tipstricks)).getText().toString());
		}
	}
}
