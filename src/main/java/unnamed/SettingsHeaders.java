/*
 * Builds a list fragment from the pages' titles and reports the tapped position back to the
 * activity. The titles travel in the argument bundle, so they are still there when the fragment is
 * recreated.
 */
package unnamed;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The list of the settings pages' titles. A tap on a row is handed to the hosting activity, which
 * must implement OnHeaderSelectedListener.
 */
public class SettingsHeaders extends ListFragment {

    public static final String TITLES = "SettingsHeaders.TITLES";

    public interface OnHeaderSelectedListener {
        void onHeaderSelected(int position);
    }

    /**
     * Header pages get rows too, so a row's position is the same index SettingsPages.getPage
     * takes.
     */
    public static SettingsHeaders newInstance(ArrayList<SettingsPages.Page> pages) {
        final ArrayList<String> titles = new ArrayList<String>();
        for (SettingsPages.Page page : pages)
            titles.add(page.title);

        final Bundle args = new Bundle();
        args.putStringArrayList(TITLES, titles);
        final SettingsHeaders headers = new SettingsHeaders();
        headers.setArguments(args);

        return ( headers );
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is set only once the activity exists, because it needs the activity as its
        // context.
        setListAdapter(new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_list_item_1,
                getArguments().getStringArrayList(TITLES)
        ));
    }

    /**
     * A host that does not implement the listener makes this cast throw ClassCastException.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((OnHeaderSelectedListener) getActivity()).onHeaderSelected(position);
    }
}
