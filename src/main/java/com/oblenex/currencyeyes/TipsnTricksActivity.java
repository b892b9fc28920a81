/*
 * Shows the tips from the tips_text array as a list. The screen orientation follows the saved
 * setting, and the title comes from the application object.
 */
package com.oblenex.currencyeyes;

import android.app.ListActivity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.TipAdapter;

/**
 * Provides a screen with list of useful tips.
 */
public class TipsnTricksActivity extends ListActivity {
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tips_and_tricks);
		
		//screen orientation according to settings
    	if (SettingsActivity.isLandscapeOrientation(this.getApplicationContext()))
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	else
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	
    	// activity_name takes this screen's label and the application title.
    	this.setTitle(((MultilingApplication) getApplication()).getTitleFor(getString(R.string.tips_and_tricks_label)));
    	
    	// The strings are copied into a growable ArrayList instead of being handed over as the
    	// fixed-size Arrays.asList view.
    	ArrayList<String> tipsList = new ArrayList<String>();
    	tipsList.addAll(Arrays.asList(getResources().getStringArray(R.array.tips_text)));
    	
    	TipAdapter tipsAdapter = new TipAdapter(this,
				R.layout.tip, R.id.menu_tipstricks, tipsList);
    	
    	this.setListAdapter(tipsAdapter);
	}
}
