/*
 * Delivers one result to every callback queued in CallbackRegistry under this key, then removes
 * them. The list is detached while holding CallbackRegistry.lock and run after the lock is
 * released, so callbacks can use the registry again; a second result for the same key finds
 * nothing and returns.
 */
package unnamed;

import java.util.ArrayList;

public final class PendingCallbacks implements Callbacks.Callback<CallbackRegistry.Target> {

    public final String key;

    public PendingCallbacks(String key) {
        this.key = key;
    }

    @Override
    public void onResult(CallbackRegistry.Target target) {
        ArrayList<Callbacks.Callback<CallbackRegistry.Target>> callbacks;
        synchronized (CallbackRegistry.lock) {
            callbacks = CallbackRegistry.callbacks.get(this.key);
            if (callbacks == null) {
                return;
            } else {
                CallbackRegistry.callbacks.remove(this.key);
            }
        }
        for (int i = 0; i < callbacks.size(); i++) {
            Callbacks.Callback callback = callbacks.get(i);
            callback.onResult(target);
        }
    }
}
