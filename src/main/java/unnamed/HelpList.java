package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblenex.currencyeyes.R;
import com.oblenex.security.Security;

import java.util.ArrayList;
import java.util.Arrays;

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

    public class HelpListAdapter extends BaseAdapter {

        public ArrayList<String> names = new ArrayList<>();

        public void reload() {
            names.clear();
            names.addAll(Arrays.asList(context.getResources().getStringArray(R.array.donators)));
        }

        @Override
        public int getCount() { return ( names.size() ); }

        @Override
        public Object getItem(int position) { return ( names.get(position) ); }

        @Override
        public long getItemId(int position) { return ( position ); }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) (convertView != null ? convertView : View.inflate(
                    parent.getContext(), android.R.layout.simple_list_item_1, null));
            view.setText(names.get(position));
            return ( view );
        }
    }
}
