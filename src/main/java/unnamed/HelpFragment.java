package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblenex.currencyeyes.HelpActivity;
import com.oblenex.currencyeyes.R;

/**
 * List fragment for the donators page. It tells the hosting activity which layout is current.
 */
public class HelpFragment extends BaseFragment {

    public interface OnLayoutChangeListener {
        void onLayoutChanged(int layout);
    }

    public OnLayoutChangeListener listener = null;

    /**
     * The host activity must implement OnLayoutChangeListener, or the cast in this method throws
     * ClassCastException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Context = HelpActivity
        listener = (OnLayoutChangeListener)getActivity();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The platform fragment keeps the hint and runs a start deferred while hidden.
        super.setUserVisibleHint(isVisibleToUser);

        // Before its view exists the page only keeps the hint, which onCreateView reads.
        if (getView() == null || menuVisible == isVisibleToUser)
            return;
        menuVisible = isVisibleToUser;
        refreshDonators();
    }

    public boolean menuVisible = false;

    public final void refreshDonators() {
        if (menuVisible) {
            if (listener != null) {
                listener.onLayoutChanged(R.raw.donators);
            }
            // The host must be a HelpActivity. The shared adapter is reloaded each time the page
            // becomes visible.
            HelpList.HelpListAdapter listAdapter = ((HelpActivity)getActivity()).getHelpListAdapter();
            listAdapter.reload();
            listAdapter.notifyDataSetChanged();
        } else if (listener != null) {
            listener.onLayoutChanged(-1);
        }
    }

    @Override
    public void onDestroyView() {
        // Listeners get -1 before the view is torn down, so no stale layout stays reported.
        menuVisible = false;
        refreshDonators();

        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.help_list, container, false);
        TextView title = view.findViewById(R.id.tvListTitle);
        title.setText(R.string.donation_text_5);

        setListAdapter(((HelpActivity)getActivity()).getHelpListAdapter());

        menuVisible = getUserVisibleHint();
        refreshDonators();

        return view;
    }
}
