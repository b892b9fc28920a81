/*
 * Holds one lazily built adapter of donator names. getAdapter creates it on the first call and
 * loads the donators array; later calls return the same adapter. The adapter is an inner class and
 * uses the outer context.
 */
package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.oblenex.currencyeyes.R;
import com.oblenex.security.Security;

/**
 * The donators shown on the help screen's donators page.
 */
public class HelpList {

    public Context context;
    public Security security;
    public HelpListAdapter adapter = null;

    public HelpList(Context context, Security security) {
        this.context = context;
        this.security = security;
    }

    public HelpListAdapter getAdapter() {
        if (adapter == null) {
            adapter = new HelpListAdapter();
            adapter.reload();
        }
        return ( adapter );
    }

    public class HelpListAdapter extends ArrayAdapter<String> {

        public HelpListAdapter() {
            super(context, android.R.layout.simple_list_item_1);
        }

        public void reload() {
            // Cleared first so that reloading does not list the names twice.
            clear();
            addAll(context.getResources().getStringArray(R.array.donators));
        }
    }
}
