/*
 * Holds the process-wide state the screens read: preferences, the licence checker, the sound
 * manager, donation and module lists, the current title and icon, and one pending restart task.
 * Members are created either lazily by their getters or in onCreate. There the licence checker
 * comes first, because the donator list, the module list and the originality check take it. The
 * nested tracker follows only the main screen's lifecycle to keep the visibility flag, title and
 * icon current. Restarts go through a one-minute delayed task or through restartApp, which
 * schedules a relaunch and ends the process.
 */
package com.oblenex.currencyeyes;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.oblenex.security.Security;

import unnamed.AppUtils;
import unnamed.DelayedRestartTask;
import unnamed.DonationListeners;
import unnamed.DonationUpdater;
import unnamed.HelpList;
import unnamed.HostActivity;
import unnamed.IconUtils;
import unnamed.LocaleHelper;
import unnamed.PackageNames;
import unnamed.SoundManager;

public class MultilingApplication extends Application {

    public static final String packageName = MultilingApplication.class.getPackage().getName();

    public Context appContext = null;
    public String currentTitle = null;
    public Drawable icon = null;
    public ActivityTracker activityTracker = new ActivityTracker();
    public Security security = null;
    public IconUtils prefs = null;
    public DonationListeners updater = null;
    public HelpList donators = null;
    public PackageNames currencyModules = null;
    public SoundManager soundManager = null;
    /**
     * Created with the application on the main thread, so delayed tasks posted here run on that
     * thread.
     */
    public Handler handler = new Handler();
    /**
     * Non-null exactly while a restart task is queued. scheduleDelayedTask and cancelDelayedTask
     * keep it in step.
     */
    public Runnable delayedTask = null;
    /**
     * Set in onCreate from isOriginalApp and read by isSecurityFailed.
     */
    public boolean securityFailed = false;
    public boolean activityVisible = false;

    /**
     * Returns false until getSecurity has created the checker. The strict variant differs only in
     * passing true as the second argument.
     */
    public boolean verifyLicense(String packageName, boolean cachedLicense) {
        if (security == null)
            return ( false );

        return ( security.collectDiagnostics(packageName, false, cachedLicense) );
    }

    public boolean verifyLicenseStrict(String packageName, boolean cachedLicense) {
        if (security == null)
            return ( false );

        return ( security.collectDiagnostics(packageName, true, cachedLicense) );
    }

    /**
     * Created once from the application context, with autoFlush switched on, and then shared by
     * every caller.
     */
    public Security getSecurity() {
        if (security == null) {
            security = new Security(appContext);
            security.autoFlush = true;
        }

        return ( security );
    }

    /**
     * Fills the object from the default shared preferences on the first call only. Later calls
     * return it without rereading, so a preference written elsewhere reaches it only if that code
     * also updates the field.
     */
    public IconUtils getPrefs() {
        if (prefs == null) {
            prefs = new IconUtils(this);
            IconUtils iu = prefs;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(iu.context);
            iu.landscape = sp.getBoolean(iu.context.getString(R.string.key_orientation_landscape), false);
            iu.flashOn = sp.getBoolean(iu.context.getString(R.string.key_flash_on), false);
            iu.doubleCheck = sp.getBoolean(iu.context.getString(R.string.key_double_check), false);
            iu.recognizeBillSide = sp.getBoolean(iu.context.getString(R.string.key_recognize_bill_side), true);
            iu.visualizeProcess = sp.getBoolean(iu.context.getString(R.string.key_visualize_process), false);
            iu.speakMessage = sp.getBoolean(iu.context.getString(R.string.key_speak_message), false);
            iu.speakOnlyResult = sp.getBoolean(iu.context.getString(R.string.key_speak_only_result), false);
            // The stored version defaults to "0.0" when none was ever saved, and it is compared
            // like any other value in isVersionCurrent.
            iu.versionName = sp.getString(iu.context.getString(R.string.key_version_name), "0.0");
            iu.currency = sp.getString(iu.context.getString(R.string.key_currency), "default");
            iu.focus = sp.getString(iu.context.getString(R.string.key_focus), "on");
            iu.soundTheme = sp.getString(iu.context.getString(R.string.key_sound_theme), "st-1");
            iu.billSideLabels.load(iu.context, sp.getString(iu.context.getString(R.string.key_label_bill_side), "o_r"));
        }

        return ( prefs );
    }

    /**
     * Compares the stored version name with the running one. On a mismatch it saves the new name,
     * updates the cached field and returns false, so the first call after a change returns false
     * and later calls return true.
     */
    public boolean isVersionCurrent() {
        final String newVersion = getPrefs().getVersionString();

        if (!getPrefs().versionName.equals(newVersion)) {
            IconUtils iu = getPrefs();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(iu.context).edit();
            editor.putString(iu.context.getString(R.string.key_version_name), newVersion);
            iu.versionName = newVersion;
            // commit writes synchronously, so the new version is on disk before false is returned.
            editor.commit();

            return ( false );
        }

        return ( true );
    }

    public boolean isOriginalApp() {
        if (security == null)
            return ( false );

        return ( security.collectDiagnostics(packageName, false, true) );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // The checker must exist before the lists and the originality check below, because each of
        // them receives or tests it.
        getSecurity();
        getPrefs();
        getSoundManager();
        activityVisible = false;
        registerActivityLifecycleCallbacks(activityTracker);
        updater = new DonationListeners(this, new DonationUpdater(this));
        donators = new HelpList(appContext, getSecurity());
        currencyModules = new PackageNames(
                appContext,
                getSecurity(),
                LocaleHelper.DEFAULT_DIR
        );

        // With no checker, isOriginalApp would return false and mark the app as failed. That is
        // why this runs after getSecurity.
        securityFailed = !isOriginalApp();
    }

    public static Context getAppContext(MultilingApplication application) {
        return ( application.appContext );
    }

    public static Drawable setIcon(MultilingApplication application, Drawable icon) {
        application.icon = icon;
        return ( icon );
    }

    public static String setCurrentTitle(MultilingApplication application, String title) {
        application.currentTitle = title;
        return ( title );
    }

    public static boolean setActivityVisible(MultilingApplication application, boolean visible) {
        application.activityVisible = visible;
        return ( visible );
    }

    public static boolean isActivityVisible(MultilingApplication application) {
        return ( application.activityVisible );
    }

    public static ActivityTracker getActivityTracker(MultilingApplication application) {
        return ( application.activityTracker );
    }

    public static Runnable getDelayedTask(MultilingApplication application) {
        return ( application.delayedTask );
    }

    public static Handler getHandler(MultilingApplication application) {
        return ( application.handler );
    }

    @Override
    public void attachBaseContext(Context base) {
        // The locale is applied from the default preferences before any resource is read through
        // this context.
        super.attachBaseContext(
                LocaleHelper.wrap(base, PreferenceManager.getDefaultSharedPreferences(base))
        );
    }

    /**
     * With a null name, returns the current title or, if none is set, the app name. Otherwise it
     * formats activity_name with the given name and that same title.
     */
    public String getTitleFor(String activityName) {
        if (activityName == null)
            return (currentTitle != null ? currentTitle : getString(R.string.app_name));

        return ( getString(
                R.string.activity_name,
                activityName,
                currentTitle != null ? currentTitle : getString(R.string.app_name)
        ) );
    }

    public DonationListeners getUpdater() { return ( updater ); }

    public HelpList getDonators() { return ( donators ); }

    public boolean hasCurrency(String currency) {
        // Null or empty codes, or a call before onCreate has built the module list, give false
        // here and null in lookupCurrency.
        if (currencyModules == null || currency == null || currency.isEmpty())
            return ( false );

        return ( currencyModules.contains(currency) );
    }

    public String lookupCurrency(String currency) {
        if (currencyModules == null || currency == null || currency.isEmpty())
            return ( null );

        return ( currencyModules.lookup(currency) );
    }

    public SoundManager getSoundManager() {
        // After releaseSoundManager, the next call builds a fresh manager, separate from any
        // reference kept earlier.
        if (soundManager == null)
            soundManager = new SoundManager(appContext, true, SoundManager.defaultStreamType, 2);

        return ( soundManager );
    }

    public void releaseSoundManager() {
        if (soundManager == null)
            return;

        soundManager.release();
        soundManager = null;
    }

    public PackageNames getCurrencyModules() {
        return ( currencyModules );
    }

    public Drawable getIcon() {
        // The fallback launcher icon is not stored, so it is loaded again on each call while no
        // icon is set.
        return ( icon != null ? icon : IconUtils.load(appContext, R.drawable.ic_launcher) );
    }

    public void scheduleDelayedTask() {
        // At most one task is pending; a call while one is queued does nothing. The delay is one
        // minute.
        if (handler == null || delayedTask != null)
            return;

        delayedTask = new DelayedRestartTask(this);
        handler.postDelayed(delayedTask, DateUtils.MINUTE_IN_MILLIS);
    }

    public void cancelDelayedTask() {
        if (handler == null || delayedTask == null)
            return;

        handler.removeCallbacks(delayedTask);
        // Clearing the reference lets the next scheduleDelayedTask post again.
        delayedTask = null;
    }

    /**
     * The donation monitor, activated by the main screen.
     */
    public DonationListeners getMonitor() { return ( updater ); }

    /**
     * A restart still pending from an earlier main screen is not needed once a new one exists.
     */
    public void onMainCreated() {
        cancelDelayedTask();
    }

    public void onMainDestroyed() {
        // Writes out the checker's log when the main screen goes away.
        getSecurity().flushLog();
    }

    public void cleanUp() {
        releaseSoundManager();
    }

    /**
     * Re-reads the installed currency modules and restarts the app a minute later, so every part
     * starts from the updated set.
     */
    public static void applyUpdate(Context context) {
        // The cast holds only because this class is the application object.
        MultilingApplication application = (MultilingApplication) context.getApplicationContext();
        application.getPrefs().getRegistry().refresh();
        application.scheduleDelayedTask();
    }

    /** A currency with no installed module can be installed when the store offers it. */
    public boolean isModuleInstallable(String currency) {
        return ( hasCurrency(currency) );
    }

    public String getModuleTitle(String currency) {
        return ( lookupCurrency(currency) );
    }

    /** A null name gives this app's own version. */
    public String getAppVersion(String name) {
        return ( Security.getVersionName(appContext, name != null ? name : packageName) );
    }

    /** Licence checks of donation packages are always in force. */
    public static boolean isLicenseCheckEnabled(MultilingApplication application) {
        return ( true );
    }

    public boolean isSecurityFailed() {
        // Shows the toast on every call while the flag is set, so each guarded action reports it
        // again.
        if (securityFailed)
            AppUtils.showToastResource(appContext, R.string.security_app_not_original);

        return ( securityFailed );
    }

    /**
     * Relaunches the main screen in a fresh process. It schedules the start with an alarm and then
     * ends the current process.
     */
    public static void restartApp(Context context) {
        if (context == null)
            return;

        Intent mainAct = new Intent(context, MainActivity.class);
        mainAct.setComponent(
                new ComponentName(
                        MultilingApplication.packageName,
                        MultilingApplication.packageName + ".MainActivity"
                )
        );
        mainAct.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK is required when starting from a non-activity context, and CLEAR_TASK drops the
        // old task's activities.
        mainAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pi = PendingIntent.getActivity(
                context,
                0,
                mainAct,
                0
        );
        // relaunch MainActivity shortly after the process exits
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm 250 ms from now, which does not wake a sleeping device. The PendingIntent
        // keeps it alive after the process dies.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 250, pi);
        
        // Ends the process right after scheduling. Nothing after this call runs.
        System.exit(0);
    }

    /**
     * Tracks only the main screen. Every other activity passes through with no effect.
     */
    public class ActivityTracker implements ActivityLifecycleCallbacks {

        public HostActivity currentActivity = null;

        public ActivityTracker() {
            super();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Matches by simple class name, so any activity whose class is named MainActivity
            // counts.
            if (MainActivity.class.getSimpleName().equals(activity.getClass().getSimpleName())) {
                setActivityVisible(MultilingApplication.this, true);
                // While the main screen lives, it is held here and given the plain app title.
                currentActivity = (HostActivity) activity;
                if (currentActivity != null)
                    currentActivity.setTitle(getTitleFor(null));
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (MainActivity.class.getSimpleName().equals(activity.getClass().getSimpleName())) {
                setActivityVisible(MultilingApplication.this, false);
                currentActivity = null;
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Refreshes the action bar icon on every start, so an icon changed while the main
            // screen was stopped shows on return.
            if (MainActivity.class.getSimpleName().equals(activity.getClass().getSimpleName())) {
                if (currentActivity != null) {
                    currentActivity.getSupportActionBar().setIcon(getIcon());
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }
    }
}
