/*
 * Robolectric tests that boot the app the way a launcher does and check what MainActivity shows on
 * each start path. launch() resolves the launcher activity from the manifest, builds it with that
 * intent and drains the main looper so posted work has run. Each test then inspects the screen or
 * the intents the activity started. The application's securityFailed flag and isVersionCurrent()
 * must be set before launch(), because together they choose between the error panel, the help page
 * and the permission request.
 */
package com.oblenex.currencyeyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The app's start: the launcher intent as Android resolves it from the manifest, then the three
 * branches of MainActivity.onResume. The first test is also the README's start command: it prints
 * what the screen shows and says.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Resolves the manifest's launcher activity and starts it with the launcher intent. */
    static Activity launch() throws Exception {
        MultilingApplication app = (MultilingApplication) RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // get(0) needs at least one activity to answer the launcher intent; with none the list is
        // empty and the test fails with an IndexOutOfBoundsException.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // The class is loaded from the name the manifest declares, so the test follows whichever
        // activity is the launcher instead of naming MainActivity itself.
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idling runs the messages posted during creation and resume, such as started activities
        // or toasts, before the caller inspects them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startShowsTheLicenceCheckErrorState() throws Exception {
        // With the default application state the licence check fails, so the panel shows ERROR on
        // red with the not-original message as its content description.
        Activity activity = launch();
        TextView panel = activity.findViewById(R.id.tvInformationPanel);
        System.out.println("Screen: " + activity.getTitle() + " | panel text: " + panel.getText()
                + " | content description: " + panel.getContentDescription()
                + " | toasts: " + ShadowToast.shownToastCount() + " \"" + ShadowToast.getTextOfLatestToast() + "\"");
        assertTrue(activity instanceof MainActivity);
        assertEquals("ERROR", panel.getText().toString());
        assertEquals(activity.getString(R.string.security_app_not_original), panel.getContentDescription());
        assertEquals(activity.getColor(R.color.clRed), ((android.graphics.drawable.ColorDrawable) panel.getBackground()).getColor());
    }

    @Test
    public void newVersionOpensTheChangesPageOfHelp() throws Exception {
        ((MultilingApplication) RuntimeEnvironment.getApplication()).securityFailed = false;
        // With securityFailed cleared but no version stored, the new-version branch runs: Help is
        // started on tab index 3, the changes page.
        Activity activity = launch();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(3, help.getIntExtra("TabIndex", -1));
    }

    @Test
    public void currentVersionAsksForThePermissions() throws Exception {
        MultilingApplication app = (MultilingApplication) RuntimeEnvironment.getApplication();
        app.securityFailed = false;
        // Calling isVersionCurrent() stores the running version, so the launch skips the changes
        // page and asks for location and camera together, in that order.
        app.isVersionCurrent();
        Activity activity = launch();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }
}
