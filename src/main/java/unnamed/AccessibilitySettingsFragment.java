/*
 * Fills the two list preferences of the speech settings page, the engine list and the language
 * list, from lists that arrive by local broadcast. onCreate loads the preference XML and registers
 * the receiver for ACTION_DATA before it asks TtsService for its engines and starts the voice data
 * check, so the answers find a receiver in place. onDestroy unregisters the receiver. Each
 * arriving list goes through setEntries, which puts a "default" entry ahead of the received ones.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.ListPreference;

import com.oblenex.currencyeyes.MultilingApplication;
import com.oblenex.currencyeyes.R;
import com.oblenex.currencyeyes.TtsService;

import java.util.ArrayList;

/**
 * The speech settings. The engines come from TtsService (ACTION_GET) and the languages from the
 * engine's voice data check, whose result SettingsActivity hands to
 * TtsService.handleVoiceDataResult; both arrive as ACTION_DATA lists and follow "default".
 */
public class AccessibilitySettingsFragment extends SettingsFragment {

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent is read for one list only: DRIVERS is checked first, so an intent carrying
            // both updates only the engine list.
            if (intent.hasExtra(TtsService.DRIVERS))
                setEntries(R.string.key_tts_driver, intent.<TtsService.EngineEntry>getParcelableArrayListExtra(TtsService.DRIVERS));
            else if (intent.hasExtra(TtsService.VOICES))
                setEntries(R.string.key_tts_lang, intent.<TtsService.EngineEntry>getParcelableArrayListExtra(TtsService.VOICES));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_accessibility);

        LocalBroadcaster.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter(TtsService.ACTION_DATA));
        getActivity().startService(new Intent(getActivity(), TtsService.class)
                .setAction(TtsService.ACTION_GET).putExtra(TtsService.DRIVERS, true));
        TtsService.checkVoiceData(getActivity(), ((MultilingApplication) getActivity().getApplication()).getPrefs().ttsSettings);
    }

    @Override
    public void onDestroy() {
        LocalBroadcaster.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    public final void setEntries(int keyId, ArrayList<TtsService.EngineEntry> list) {
        final ListPreference preference = (ListPreference) findPreference(getString(keyId));
        // Both arrays are one longer than the list so that index 0 holds the default entry; for
        // example two engines give three entries, and an empty list gives a preference offering
        // only "default".
        final String[] entries = new String[list.size() + 1];
        final String[] values = new String[list.size() + 1];
        entries[0] = getString(R.string.pref_entry_default);
        values[0] = "default";
        for (int i = 0; i < list.size(); i++) {
            entries[i + 1] = list.get(i).label;
            values[i + 1] = list.get(i).name;
        }
        preference.setEntries(entries);
        preference.setEntryValues(values);
    }
}
