/*
 * Reads the module list from a string array resource into an ordered map from code to title, and
 * builds a package name by prefixing the code. It lazily creates a list adapter over the codes.
 * Each row looks its title up in the map and asks the shared Security object whether the module's
 * package is installed, and marks an installed one with a formatted string.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.oblenex.currencyeyes.MultilingApplication;
import com.oblenex.currencyeyes.R;
import com.oblenex.security.Security;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The currency modules offered in the store ("code|title"), each a package named PREFIX + code.
 */
public class PackageNames {

    public static final String PREFIX = MultilingApplication.packageName + ".currency.";

    public Context context;
    public Security security;
    public int layoutDirection;
    /**
     * Insertion order is kept, so the adapter lists modules in the order of the resource array. A
     * repeated code keeps its first position but takes the later title.
     */
    public LinkedHashMap<String, String> modules = new LinkedHashMap<>();
    public Store store = null;

    public PackageNames(Context context, Security security, int layoutDirection) {
        this.context = context;
        this.security = security;
        this.layoutDirection = layoutDirection;
        for (String item : context.getResources().getStringArray(R.array.currency_modules)) {
            // The pipe is escaped because split takes a regular expression. Every entry must
            // contain a pipe, since parts[1] is read without a check.
            String[] parts = item.split("\\|");
            modules.put(parts[0], parts[1]);
        }
    }

    public static String forCurrency(String code) {
        return ( PREFIX + code );
    }

    public boolean contains(String code) {
        return ( modules.containsKey(code) );
    }

    public String lookup(String code) {
        return ( modules.get(code) );
    }

    public Store getStore() {
        // Created once and then reused, so codes put into the map later do not appear in it.
        if (store == null)
            store = new Store();
        return ( store );
    }

    /**
     * The modules as list rows, each marked when its package is installed.
     */
    public class Store extends ArrayAdapter<String> {

        public Store() {
            // The key set is copied into a new list when the adapter is built.
            super(context, android.R.layout.simple_list_item_1, new ArrayList<>(modules.keySet()));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter inflates or reuses the row and sets the code as its text, which is
            // replaced below.
            TextView view = (TextView) super.getView(position, convertView, parent);
            String code = getItem(position);
            String title = lookup(code);
            view.setText(security.isPackageInstalled(forCurrency(code))
                    ? context.getString(R.string.module_installed, title) : title);
            // Each row gets the direction given to the constructor.
            view.setLayoutDirection(layoutDirection);
            return ( view );
        }
    }
}
