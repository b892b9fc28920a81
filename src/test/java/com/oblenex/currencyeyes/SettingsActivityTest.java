/*
 * Robolectric tests that build SettingsActivity, pick pages by clicking rows of its
 * SettingsHeaders list, and check which fragment fills which container, the window title and the
 * back stack. In portrait, one container holds the headers and then the chosen page, which is
 * pushed onto the back stack. With the landscape preference set, headers and page sit in two
 * containers and a tap only swaps the page. The tests also feed a voice-check result to the
 * Accessibility page and follow a currency choice from the main screen's info panel through the
 * Wallet page into the app's preferences. setUp runs before each test, so every screen opens with
 * securityFailed cleared.
 */
package com.oblenex.currencyeyes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import unnamed.AccessibilitySettingsFragment;
import unnamed.ChangeSettingsFragment;
import unnamed.GeneralSettingsFragment;
import unnamed.SettingsHeaders;
import unnamed.WalletSettingsFragment;

/** The settings screen as the main screen opens it, in both pane modes. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
	MultilingApplication app;
	
	@Before
	public void setUp()
	{
		app = (MultilingApplication) RuntimeEnvironment.getApplication();
		app.securityFailed = false;
		app.isVersionCurrent();
	}
	
	SettingsActivity open()
	{
		// setup() takes the activity through create, start and resume and makes it visible, so the
		// first page is already in its container when this returns.
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}
	
	void tapHeader(SettingsActivity settings, int position)
	{
		// The headers fragment is looked up with its class name as tag, which finds it in both
		// pane modes.
		SettingsHeaders headers = (SettingsHeaders) settings.fragmentManager.findFragmentByTag(SettingsHeaders.class.getName());
		ListView list = headers.getListView();
		// The row view comes fresh from the adapter, and the id passed equals the position; both
		// reach the headers' item listener as a real tap would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// Runs the transaction the click queued, so the new page is in its container before the
		// caller asserts.
		settings.fragmentManager.executePendingTransactions();
	}
	
	@Test
	public void portraitOpensPagesOverTheHeaders()
	{
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = controller.get();
		assertFalse(settings.dualPane);
		assertTrue(settings.fragmentManager.findFragmentById(R.id.flSettingsContainer) instanceof SettingsHeaders);
		assertEquals("Settings - Currency Eyes", settings.getTitle().toString());
		
		// Row 3 is the Accessibility page, as the asserts below show.
		tapHeader(settings, 3);
		assertTrue(settings.fragmentManager.findFragmentById(R.id.flSettingsContainer) instanceof AccessibilitySettingsFragment);
		assertEquals("Settings: Accessibility - Currency Eyes", settings.getTitle().toString());
		// Single pane: the page replaced the headers with one back-stack entry, which the home
		// button later pops.
		assertEquals(1, settings.fragmentManager.getBackStackEntryCount());
		
		// Recreated from its saved state, the screen keeps the chosen page.
		settings = controller.recreate().get();
		// Runs the restored fragment transactions before the container is read.
		settings.fragmentManager.executePendingTransactions();
		assertTrue(settings.fragmentManager.findFragmentById(R.id.flSettingsContainer) instanceof AccessibilitySettingsFragment);
		assertEquals(1, settings.fragmentManager.getBackStackEntryCount());
		
		// Home pops that entry, which brings back the headers and the plain title.
		settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		settings.fragmentManager.executePendingTransactions();
		assertTrue(settings.fragmentManager.findFragmentById(R.id.flSettingsContainer) instanceof SettingsHeaders);
		assertEquals("Settings - Currency Eyes", settings.getTitle().toString());
	}
	
	@Test
	public void voiceDataResultFillsTheLanguages()
	{
		Robolectric.buildService(TtsService.class).create();
		SettingsActivity settings = open();
		tapHeader(settings, 3);
		// Opening the Accessibility page asks for the installed voices by starting
		// ACTION_CHECK_TTS_DATA for a result.
		Intent check = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		
		Intent data = new Intent().putStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES,
			new ArrayList<String>(Arrays.asList("eng-USA", "deu-DEU")));
		settings.onActivityResult(TtsService.REQUEST_CODE_CHECK_VOICE, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, data);
		// Runs work posted to the main looper, so the page has refilled its list before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		PreferenceFragment page = (PreferenceFragment) settings.fragmentManager.findFragmentById(R.id.flSettingsContainer);
		ListPreference language = (ListPreference) page.findPreference(app.getString(R.string.key_tts_lang));
		// The list starts with a "default" entry, followed by the voices in the given order: two
		// voices give three values.
		assertArrayEquals(new CharSequence[] { "default", "eng-USA", "deu-DEU" }, language.getEntryValues());
	}
	
	@Test
	public void landscapeShowsHeadersAndPageSideBySide()
	{
		// Set before the screen is built, so it lays out two panes, with the General page in the
		// content pane at first.
		app.getPrefs().landscape = true;
		SettingsActivity settings = open();
		assertTrue(settings.dualPane);
		assertTrue(settings.fragmentManager.findFragmentById(R.id.flSettingsHeaders) instanceof SettingsHeaders);
		assertTrue(settings.fragmentManager.findFragmentById(R.id.flSettingsContent) instanceof GeneralSettingsFragment);
		
		// Row 2 is the Change page.
		tapHeader(settings, 2);
		assertTrue(settings.fragmentManager.findFragmentById(R.id.flSettingsContent) instanceof ChangeSettingsFragment);
		assertEquals("Settings: Change - Currency Eyes", settings.getTitle().toString());
		// In dual pane, a tap swaps the content page without adding a back-stack entry, unlike in
		// portrait.
		assertEquals(0, settings.fragmentManager.getBackStackEntryCount());
	}
	
	@Test
	public void chosenCurrencyReachesTheMainScreen()
	{
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		assertTrue(main.permissionHelper.permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION));
		
		// The info panel's click starts SettingsActivity; that intent is taken and used to build
		// the screen, as the platform would.
		main.infoPanel.performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// Row 1 is the Wallet page.
		tapHeader(settings, 1);
		PreferenceFragment wallet = (WalletSettingsFragment) settings.fragmentManager.findFragmentById(R.id.flSettingsContainer);
		((ListPreference) wallet.findPreference(app.getString(R.string.key_currency))).setValue("us");
		// The value is written through the preference, and idling lets the change reach
		// app.getPrefs() before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("us", app.getPrefs().currency);
		
		// Once the currency is "us", pausing and resuming the main screen leaves fine location out
		// of its permission list.
		controller.pause().resume();
		assertFalse(main.permissionHelper.permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION));
	}
}
