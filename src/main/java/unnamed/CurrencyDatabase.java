/*
 * Wraps one Resources object and forwards plural lookups to it, so the plural rules of that
 * resource set choose the form for the quantity.
 */
package unnamed;

import android.content.res.Resources;

/**
 * Resolves a currency's plural name from the resources that hold it: the app's own or a module's.
 */
public class CurrencyDatabase {

    public final Resources resources;

    public CurrencyDatabase(Resources resources) {
        this.resources = resources;
    }

    public String getQuantityString(int id, int quantity) {
        return ( resources.getQuantityString(id, quantity) );
    }
}
