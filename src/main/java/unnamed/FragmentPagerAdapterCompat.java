/*
 * Abstract base whose subclasses give the page count and build each page. The pager calls
 * instantiateItem for a position, setPrimaryItem for the page in view, and finishUpdate to run the
 * batch. One transaction, held in curTransaction, collects the detaches, attaches and adds between
 * those calls and is committed at once. Pages are tagged by container id and position, so the same
 * tag finds a page again after it was detached.
 */
package unnamed;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.view.ViewGroup;

/**
 * Pages of a ViewPager as fragments in the pager's view: only the shown page is attached, the
 * others are detached (and kept in the fragment manager, found again by their tag).
 */
public abstract class FragmentPagerAdapterCompat {

    public static final int POSITION_UNCHANGED = -1;

    public FragmentManagerCompat fragmentManager;
    public FragmentTransaction curTransaction = null;
    public Fragment primaryItem = null;

    public FragmentPagerAdapterCompat(FragmentManagerCompat fm) {
        this.fragmentManager = fm;
    }

    public abstract int getCount();

    public abstract Fragment getItem(int position);

    public CharSequence getPageTitle(int position) {
        return ( null );
    }

    public int getItemPosition(Object object) {
        return ( POSITION_UNCHANGED );
    }

    public static String makeFragmentName(int viewId, int position) {
        // For example container id 7 and position 2 give "android:switcher:7:2"; because the tag
        // holds the container's id, a container must keep its id to find its pages again.
        return ( "android:switcher:" + viewId + ":" + position );
    }

    /**
     * Detaches the other pages and attaches this one, made by getItem the first time. The
     * transaction runs in finishUpdate.
     */
    public Object instantiateItem(ViewGroup container, int position) {
        if (curTransaction == null)
            curTransaction = fragmentManager.beginTransaction();

        for (int i = 0; i < getCount(); i++) {
            Fragment other = fragmentManager.findFragmentByTag(makeFragmentName(container.getId(), i));
            // Pages already detached are skipped, so each one is detached only once.
            if (i != position && other != null && !other.isDetached())
                curTransaction.detach(other);
        }

        String name = makeFragmentName(container.getId(), position);
        Fragment fragment = fragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            curTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            curTransaction.add(container.getId(), fragment, name);
        }
        return ( fragment );
    }

    /**
     * The page before is told it is hidden, the new one that it is shown.
     */
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primaryItem) {
            if (primaryItem != null)
                primaryItem.setUserVisibleHint(false);
            fragment.setUserVisibleHint(true);
            primaryItem = fragment;
        }
    }

    public void finishUpdate(ViewGroup container) {
        if (curTransaction != null) {
            // Committed now, allowing state loss, so the pages exist when finishUpdate returns,
            // even after the state was saved.
            curTransaction.commitNowAllowingStateLoss();
            curTransaction = null;
        }
    }
}
