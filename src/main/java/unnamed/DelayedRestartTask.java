/*
 * Restarts the app through MultilingApplication.restartApp, first clearing app.delayedTask so the
 * app no longer holds this task once it runs.
 */
package unnamed;

import com.oblenex.currencyeyes.MultilingApplication;

/**
 * Scheduled by MultilingApplication.scheduleDelayedTask: restarts the app.
 */
public class DelayedRestartTask implements Runnable {

    public final MultilingApplication app;

    public DelayedRestartTask(MultilingApplication app) {
        this.app = app;
    }

    @Override
    public void run() {
        app.delayedTask = null;
        MultilingApplication.restartApp(app.appContext);
    }
}
