package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblenex.currencyeyes.HelpActivity;
import com.oblenex.currencyeyes.R;

/**
 * List fragment for the donators page. It tells the hosting activity which sound to play.
 */
public class HelpFragment extends BaseFragment {

    public interface PageSoundListener {
        void onPageSound(int soundId);
    }

    public PageSoundListener listener = null;

    /**
     * The host activity must implement PageSoundListener, or the cast in this method throws
     * ClassCastException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Context = HelpActivity
        listener = (PageSoundListener)getActivity();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The platform fragment keeps the hint and runs a start deferred while hidden.
        super.setUserVisibleHint(isVisibleToUser);

        // Before its view exists the page only keeps the hint, which onCreateView reads.
        if (getView() == null || pageVisible == isVisibleToUser)
            return;
        pageVisible = isVisibleToUser;
        refreshDonators();
    }

    public boolean pageVisible = false;

    public final void refreshDonators() {
        if (pageVisible) {
            if (listener != null) {
                listener.onPageSound(R.raw.donators);
            }
            // The host must be a HelpActivity. The shared adapter is reloaded each time the page
            // becomes visible.
            HelpList.HelpListAdapter listAdapter = ((HelpActivity)getActivity()).getHelpListAdapter();
            listAdapter.reload();
            listAdapter.notifyDataSetChanged();
        } else if (listener != null) {
            listener.onPageSound(-1);
        }
    }

    @Override
    public void onDestroyView() {
        // Listeners get -1 before the view is torn down, so no stale sound stays requested.
        pageVisible = false;
        refreshDonators();

        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.help_list, container, false);
        TextView title = view.findViewById(R.id.tvListTitle);
        title.setText(R.string.donation_text_5);

        setListAdapter(((HelpActivity)getActivity()).getHelpListAdapter());

        pageVisible = getUserVisibleHint();
        refreshDonators();

        return view;
    }
}
