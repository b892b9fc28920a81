/*
 * Keeps receivers and their filters in two parallel lists, index for index, guarded by the
 * instance lock. send matches each filter on the intent's action only and posts one delivery per
 * match to a Handler on the main looper. Receivers therefore run later, on the main thread, with
 * the application context. A receiver registered twice gets each intent twice.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * In-process broadcasts between the speech service, the receiver and the main screen. Receivers
 * get each intent on the main thread, after send returns.
 */
public class LocalBroadcaster {

    public static LocalBroadcaster instance = null;

    public Context context;
    public Handler handler = new Handler(Looper.getMainLooper());
    public ArrayList<BroadcastReceiver> receivers = new ArrayList<>();
    public ArrayList<IntentFilter> filters = new ArrayList<>();

    public LocalBroadcaster(Context context) {
        this.context = context;
    }

    /**
     * One instance for the running application; a new application gets its own.
     */
    public static synchronized LocalBroadcaster getInstance(Context context) {
        // A context whose application context differs from the kept one replaces the instance, and
        // with it every registered receiver.
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new LocalBroadcaster(context.getApplicationContext());
        return ( instance );
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        int index;
        // Removes every registration of the receiver and keeps the two lists aligned; an unknown
        // receiver changes nothing.
        while ((index = receivers.indexOf(receiver)) != -1) {
            receivers.remove(index);
            filters.remove(index);
        }
    }

    /**
     * Returns true when at least one registered receiver takes the intent's action.
     */
    public synchronized boolean send(final Intent intent) {
        boolean sent = false;
        for (int i = 0; i < receivers.size(); i++) {
            if (!filters.get(i).hasAction(intent.getAction()))
                continue;
            final BroadcastReceiver receiver = receivers.get(i);
            // The delivery is posted, not called, so it runs after the lock is released; a
            // receiver unregistered after send still gets the posted intent.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    receiver.onReceive(context, intent);
                }
            });
            sent = true;
        }
        return ( sent );
    }
}
