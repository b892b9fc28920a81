/*
 * Tests for MainBroadcastReceiver's start, stop and package-added actions, for the branding check
 * after a donation package appears, and for the security log written to the files directory.
 * startMain() clears securityFailed and stores the current version before building MainActivity,
 * so the activity reaches its working state instead of the error or help branch. install()
 * registers a bare package with Robolectric's package manager, so package queries made by the app
 * find it.
 */
package com.oblenex.currencyeyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import unnamed.PackageNames;

/** The app's broadcasts, donation branding, security log and update restart. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastsTest {

    /**
     * The Robolectric application shared by the activity and the receiver; its fields are set
     * directly to steer the start path.
     */
    MultilingApplication app = (MultilingApplication) RuntimeEnvironment.getApplication();

    ActivityController<MainActivity> startMain() {
        app.securityFailed = false;
        app.isVersionCurrent();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void startOpensMainActivity() {
        new MainBroadcastReceiver().onReceive(app, new Intent(MainBroadcastReceiver.START_ACTION));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // A default of false makes a missing ACTIVITY_START extra fail the assertion.
        assertTrue(started.getBooleanExtra("ACTIVITY_START", false));
    }

    @Test
    public void stopClosesTheRunningMainActivity() {
        MainActivity activity = startMain().get();
        SecurityManager previous = System.getSecurityManager();
        // handleStopIntent ends the process: the test stops it at System.exit.
        System.setSecurityManager(new SecurityManager() {
            // checkPermission is a no-op so that only exit is refused; other checks pass,
            // including the one made when the previous manager is restored in finally.
            @Override public void checkPermission(Permission permission) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit"); }
        });
        try {
            new MainBroadcastReceiver().onReceive(app, new Intent(MainBroadcastReceiver.STOP_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            // Reaching this line means onReceive returned without calling System.exit.
            fail("the process should have been ended");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(previous);
        }
        // The activity was already finishing when the exit was attempted.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moduleInstalledUpdatesTheCurrenciesAndSchedulesTheRestart() {
        ActivityController<MainActivity> controller = startMain();
        String module = PackageNames.forCurrency("gb");
        // The module's package is named by PackageNames.forCurrency and installed first, so the
        // package manager finds it when the added broadcast arrives.
        install(module);
        new MainBroadcastReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + module)));
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing and resuming lets MainActivity take up the updated registry; after that gb is
        // listed with source type 'a', a delayed restart task exists and eu is still absent.
        controller.pause().resume();
        assertEquals('a', app.getPrefs().getRegistry().find("gb").sourceType);
        assertNotNull(app.delayedTask);
        assertNull(app.getPrefs().getRegistry().find("eu"));
    }

    @Test
    public void donationWithoutLicenceKeepsTheStockBranding() {
        String donation = "com.oblenex.currencyeyes.donation.gold";
        install(donation);
        // update(false) checks the installed packages again; a donation package without a matching
        // licence leaves the title at app_name and names the package in a toast.
        app.getUpdater().update(false);
        assertEquals(app.getString(R.string.app_name), app.currentTitle);
        assertEquals(app.getString(R.string.security_donation_not_license, donation), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void securityLogReachesTheLogFile() throws Exception {
        // Running the whole lifecycle through destroy makes the app write its security log, and
        // the check looks for the package-name line in log.txt.
        startMain().pause().stop().destroy();
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "log.txt").toPath()));
        assertTrue(log, log.contains("#PN:\t" + MultilingApplication.packageName));
    }
}
