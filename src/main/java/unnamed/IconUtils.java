/*
 * Holds the preference values as public fields that the class itself never fills, plus device
 * abilities and defaults. The constructor builds the speech settings from the context. The
 * currency registry is created on first use and kept, so hasCurrency and later calls share one
 * scan of the installed packages. getCurrency builds a new CurrencyPlural on each call, and
 * getDefaultCurrency does so for the code in default_currency.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.oblenex.currencyeyes.MultilingApplication;
import com.oblenex.currencyeyes.R;
import com.oblenex.currencyeyes.TtsService;
import com.oblenex.security.Security;

/**
 * The app's settings as read by MultilingApplication.getPrefs(), with the camera's abilities and
 * the currency registry.
 */
public class IconUtils {

    /**
     * The spoken names of the bill sides. A key such as "o_r" names the strings label_front_o and
     * label_back_r.
     */
    public static class BillSideLabels {
        public String frontLabel = "";
        public String backLabel = "";

        public void load(Context context, String key) {
            // The key must contain an underscore, or parts[1] throws. A name missing from the
            // resources gives identifier 0, which getString rejects with an exception.
            String[] parts = key.split("_");
            frontLabel = context.getString(context.getResources().getIdentifier(
                    "label_front_" + parts[0], "string", MultilingApplication.packageName));
            backLabel = context.getString(context.getResources().getIdentifier(
                    "label_back_" + parts[1], "string", MultilingApplication.packageName));
        }
    }

    public MultilingApplication app;
    public Context context;
    public boolean active = false;

    public boolean landscape, flashOn, doubleCheck, recognizeBillSide, visualizeProcess;
    public boolean speakMessage, speakOnlyResult;
    public String versionName, currency, focus, soundTheme;
    public BillSideLabels billSideLabels = new BillSideLabels();
    public TtsService.TtsSettings ttsSettings;

    public boolean flashSupported = false, focusSupported = false;
    public boolean shakeEnabled = false;
    /**
     * The starting shake values: 3000 ms of downtime and a sensitivity of 70.
     */
    public int shakeDowntime = 3000, shakeSensitivity = 70;
    /**
     * ActivityReceiver counts this up once for each update broadcast; zero means nothing is
     * pending.
     */
    public int pendingUpdate = 0;

    public CurrencyRegistry registry = null;

    public IconUtils(MultilingApplication app) {
        this.app = app;
        this.context = app;
        ttsSettings = new TtsService.TtsSettings(context);
    }

    public static Drawable load(Context context, int resId) {
        return ( context.getDrawable(resId) );
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getVersionString() {
        return ( Security.getVersionName(context, MultilingApplication.packageName) );
    }

    public CurrencyRegistry getRegistry() {
        if (registry == null)
            registry = new CurrencyRegistry(context);
        return ( registry );
    }

    public boolean hasCurrency(String code) {
        return ( getRegistry().find(code) != null );
    }

    public CurrencyPlural getCurrency(String code) {
        return ( new CurrencyPlural(app, code) );
    }

    public CurrencyPlural getDefaultCurrency() {
        return ( getCurrency(context.getString(R.string.default_currency)) );
    }
}
