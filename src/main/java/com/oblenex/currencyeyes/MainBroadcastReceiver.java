/*
 * Turns system and app broadcasts into actions. A start request opens the main screen, and a stop
 * request is relayed in-process. The install or removal of a package whose name has the known
 * prefix is relayed as a currency update. Each call with a non-null context and intent first holds
 * a partial wake lock that expires by itself after five seconds.
 */
package com.oblenex.currencyeyes;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import unnamed.LocalBroadcaster;
import unnamed.PackageNames;

public final class MainBroadcastReceiver extends BroadcastReceiver {

    /**
     * These action names are the package name plus a suffix, for example the package followed by
     * ".action.START".
     */
    public static final String START_ACTION = MultilingApplication.packageName + ".action.START";
    public static final String STOP_ACTION = MultilingApplication.packageName + ".action.STOP";
    public static final String UPDATE_ACTION = MultilingApplication.packageName + ".action.UPDATE_CURRENCIES";

    /**
     * Created on first use and reused by later calls on the same receiver instance.
     */
    public PowerManager.WakeLock wakeLock = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null)
            return;
        if (wakeLock == null)
            wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    MainBroadcastReceiver.class.getName()
            );
        // A timed acquire that the system releases after 5000 ms, so no path needs a release call.
        // Unmatched actions take the lock too.
        wakeLock.acquire(5000L);
        if (START_ACTION.equals(intent.getAction())) {
            Intent mainAct = new Intent(context, MainActivity.class);
            mainAct.setComponent(
                    new ComponentName(
                            MultilingApplication.packageName,
                            MultilingApplication.packageName + ".MainActivity"
                    )
            );
            // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TOP brings an
            // existing main screen to the front instead of stacking a new one.
            mainAct.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            );
            // ACTIVITY_START defaults to true when the incoming intent lacks it. CURRENCY_ID is
            // copied as is and may be null.
            mainAct.putExtra("ACTIVITY_START", intent.getBooleanExtra("ACTIVITY_START", true));
            mainAct.putExtra("CURRENCY_ID", intent.getStringExtra("CURRENCY_ID"));
            mainAct.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(mainAct);
        } else if (STOP_ACTION.equals(intent.getAction())) {
            // Relayed locally under the same action string, with ACTIVITY_STOP set to true.
            Intent bcast = new Intent(STOP_ACTION);
            bcast.putExtra("ACTIVITY_STOP", true);
            LocalBroadcaster.getInstance(context).send(bcast);
        } else if (
                Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) ||
                        Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
                ) {
            // a package with the known prefix was added or removed
            String pkgName = intent.getData().getEncodedSchemeSpecificPart();
            // For package: data URIs the scheme-specific part is the package name. Only names that
            // begin with the prefix send an update broadcast.
            if (pkgName.startsWith(PackageNames.PREFIX)) {
                LocalBroadcaster.getInstance(context).send(new Intent(UPDATE_ACTION));
            }
            // abortBroadcast may only be called on an ordered broadcast, hence the check. Aborting
            // keeps lower-priority receivers from getting it.
            if (isOrderedBroadcast())
                abortBroadcast();
        }
    }
}
