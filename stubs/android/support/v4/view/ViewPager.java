// Stand-in for the support library's android.support.v4.view.ViewPager (served only as an AAR with
// other member names): the members the app calls, showing one page of the adapter at a time.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;

import unnamed.FragmentPagerAdapterCompat;

/**
 * Shows the adapter's current page; the page fragments live in this view (by its id).
 */
public class ViewPager extends FrameLayout {

    /**
     * The library's listener also has onPageScrolled and onPageScrollStateChanged; this stub
     * reports only selection.
     */
    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }

    public FragmentPagerAdapterCompat adapter = null;
    public int currentItem = -1;
    public ArrayList<OnPageChangeListener> listeners = new ArrayList<>();

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The first page is shown at once.
     */
    public void setAdapter(FragmentPagerAdapterCompat adapter) {
        this.adapter = adapter;
        currentItem = -1;
        setCurrentItem(0);
    }

    public FragmentPagerAdapterCompat getAdapter() {
        return ( adapter );
    }

    /**
     * A position outside the adapter, or the one already shown, changes nothing.
     */
    public void setCurrentItem(int item) {
        // Out-of-range positions are ignored here, whereas the library's ViewPager clamps them to
        // the first or last page.
        if (adapter == null || item < 0 || item >= adapter.getCount() || item == currentItem)
            return;

        Object page = adapter.instantiateItem(this, item);
        adapter.finishUpdate(this);
        adapter.setPrimaryItem(this, item, page);
        currentItem = item;
        for (OnPageChangeListener listener : listeners)
            listener.onPageSelected(item);
    }

    public int getCurrentItem() {
        return ( currentItem );
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }
}
