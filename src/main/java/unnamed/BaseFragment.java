/*
 * Builds help pages as list fragments from two resource ids that newPage stores in the arguments
 * bundle and onCreateView reads back. The text id sets the title view of the inflated help_list
 * layout, and the items id picks the adapter.
 */
package unnamed;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblenex.currencyeyes.HelpActivity;
import com.oblenex.currencyeyes.R;

import java.util.Arrays;

/**
 * A help page: a text over a list, the list the rows of a string array or, for array 0, the
 * currency modules of the store.
 */
public class BaseFragment extends ListFragment {

    public static BaseFragment newPage(int textId, int itemsId) {
        BaseFragment fragment = new BaseFragment();
        Bundle args = new Bundle();
        args.putInt("text", textId);
        args.putInt("items", itemsId);
        fragment.setArguments(args);
        return ( fragment );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.help_list, container, false);
        ((TextView) view.findViewById(R.id.tvListTitle)).setText(getArguments().getInt("text"));

        int itemsId = getArguments().getInt("items");
        // 0 is never a valid resource id, so it marks the page that lists the store's modules; for
        // that page the host must be a HelpActivity, or the cast fails.
        if (itemsId == 0)
            setListAdapter(((HelpActivity) getActivity()).getPackageStore());
        else
            setListAdapter(new TipAdapter(getActivity(), R.layout.tip, R.id.menu_tipstricks,
                    Arrays.asList(getResources().getStringArray(itemsId))));

        return ( view );
    }
}
