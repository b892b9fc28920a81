/*
 * Keeps the list of trainable currencies and looks them up by code. The constructor fills the list
 * at once through refresh, which rebuilds it from the app's string array and then from the
 * installed packages. find and indexOf search it linearly by code, and isValidIndex guards indices
 * such as selectedIndex. An own currency always wins over a module with the same code.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.oblenex.currencyeyes.R;
import com.oblenex.security.Security;

import java.util.ArrayList;

/**
 * The currencies that can be trained: those the app carries in its assets ('i') and the installed
 * module packages named PackageNames.PREFIX + code ('a').
 */
public class CurrencyRegistry {

    /**
     * One currency: its code, the description shown for it, and one character telling where it
     * comes from.
     */
    public static class CurrencyEntry {
        public String code;
        public String description;
        public char sourceType;

        public CurrencyEntry(String code, String description, char sourceType) {
            this.code = code;
            this.description = description;
            this.sourceType = sourceType;
        }
    }

    public Context context;
    public ArrayList<CurrencyEntry> entries = new ArrayList<>();
    public int selectedIndex = -1;

    public CurrencyRegistry(Context context) {
        this.context = context;
        refresh();
    }

    /**
     * Reads the own currencies ("code|description|type") first, then adds each installed module
     * whose code is not listed yet.
     */
    public void refresh() {
        entries.clear();
        for (String item : context.getResources().getStringArray(R.array.currencies)) {
            String[] parts = item.split("\\|");
            // Each item needs three fields and a non-empty third one, or parsing throws; for
            // example "EUR|Euro|i" gives code EUR, description Euro and type 'i'.
            entries.add(new CurrencyEntry(parts[0], parts[1], parts[2].charAt(0)));
        }
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            if (!info.packageName.startsWith(PackageNames.PREFIX))
                continue;
            String code = info.packageName.substring(PackageNames.PREFIX.length());
            if (find(code) == null)
                entries.add(new CurrencyEntry(code, Security.getAppLabel(context, info.packageName), 'a'));
        }
    }

    public CurrencyEntry find(String code) {
        int index = indexOf(code);
        // indexOf gives -1 for an unknown code, which fails isValidIndex, so find returns null.
        return ( isValidIndex(index) ? entries.get(index) : null );
    }

    public int indexOf(String code) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).code.equals(code))
                return ( i );
        }
        return ( -1 );
    }

    public boolean isValidIndex(int index) {
        return ( index >= 0 && index < entries.size() );
    }
}
