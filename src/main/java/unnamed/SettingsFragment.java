/*
 * Registers for preference changes only while the page is resumed, and copies each changed value
 * into the matching field of the shared IconUtils. Keys are compared with strings from the
 * resources, so the first matching branch wins and an unknown key changes nothing. Numbers stored
 * as strings go through AppUtils.parseIntOrDefault, with the second argument as the fallback.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceFragment;

import com.oblenex.currencyeyes.MultilingApplication;
import com.oblenex.currencyeyes.R;
import com.oblenex.currencyeyes.TtsService;

import java.util.Arrays;

/**
 * A settings page. The settings are read once into the application's IconUtils (getPrefs() and
 * MainActivity.onCreate), so while a page is shown a changed setting is also set there, parsed
 * as those readers parse it.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so changes made while the page is not resumed are
        // not copied.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, so no change is handled while the page pauses.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // The application object holds the IconUtils that the rest of the app reads, so these
        // writes take effect without reading the preferences again.
        final IconUtils iu = ((MultilingApplication) getActivity().getApplication()).getPrefs();
        // Switches default to false except recognizeBillSide, which defaults to true. The
        // bill-side labels are reloaded with the context rather than assigned. For the speech
        // driver and voice, "default" is replaced by TtsService's default driver or voice, and
        // rate, pitch and volume fall back to -1. The stream is the value's position in the values
        // array minus one, so "default" at position 0 gives -1 and the first named stream gives 0.
        if (key.equals(getString(R.string.key_orientation_landscape)))
            iu.landscape = sp.getBoolean(key, false);
        else if (key.equals(getString(R.string.key_flash_on)))
            iu.flashOn = sp.getBoolean(key, false);
        else if (key.equals(getString(R.string.key_double_check)))
            iu.doubleCheck = sp.getBoolean(key, false);
        else if (key.equals(getString(R.string.key_recognize_bill_side)))
            iu.recognizeBillSide = sp.getBoolean(key, true);
        else if (key.equals(getString(R.string.key_visualize_process)))
            iu.visualizeProcess = sp.getBoolean(key, false);
        else if (key.equals(getString(R.string.key_speak_message)))
            iu.speakMessage = sp.getBoolean(key, false);
        else if (key.equals(getString(R.string.key_speak_only_result)))
            iu.speakOnlyResult = sp.getBoolean(key, false);
        else if (key.equals(getString(R.string.key_currency)))
            iu.currency = sp.getString(key, "default");
        else if (key.equals(getString(R.string.key_focus)))
            iu.focus = sp.getString(key, "on");
        else if (key.equals(getString(R.string.key_sound_theme)))
            iu.soundTheme = sp.getString(key, "st-1");
        else if (key.equals(getString(R.string.key_label_bill_side)))
            iu.billSideLabels.load(iu.context, sp.getString(key, "o_r"));
        else if (key.equals(getString(R.string.key_shake_changing)))
            iu.shakeEnabled = sp.getBoolean(key, false);
        // The lists offer only values within the ranges MainActivity accepts.
        else if (key.equals(getString(R.string.key_shake_downtime)))
            iu.shakeDowntime = AppUtils.parseIntOrDefault(sp.getString(key, "default"), 3000);
        else if (key.equals(getString(R.string.key_shake_sensitivity)))
            iu.shakeSensitivity = AppUtils.parseIntOrDefault(sp.getString(key, "default"), 70);
        else if (key.equals(getString(R.string.key_tts_driver)))
            iu.ttsSettings.setDriver("default".equals(sp.getString(key, "default")) ? TtsService.defaultDriver : sp.getString(key, "default"));
        else if (key.equals(getString(R.string.key_tts_lang)))
            iu.ttsSettings.setVoice("default".equals(sp.getString(key, "default")) ? TtsService.defaultVoice : sp.getString(key, "default"));
        else if (key.equals(getString(R.string.key_tts_rate)))
            iu.ttsSettings.setRate(AppUtils.parseIntOrDefault(sp.getString(key, "default"), -1));
        else if (key.equals(getString(R.string.key_tts_pitch)))
            iu.ttsSettings.setPitch(AppUtils.parseIntOrDefault(sp.getString(key, "default"), -1));
        else if (key.equals(getString(R.string.key_tts_volume)))
            iu.ttsSettings.setVolume(AppUtils.parseIntOrDefault(sp.getString(key, "default"), -1));
        // The stream values are listed "default" first, then voice to notification (0 to 5).
        else if (key.equals(getString(R.string.key_tts_stream)))
            iu.ttsSettings.stream = Arrays.asList(getResources().getStringArray(R.array.pref_tts_stream_values))
                    .indexOf(sp.getString(key, "default")) - 1;
    }
}
