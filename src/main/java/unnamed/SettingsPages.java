/*
 * An ordered list of pages. Each page holds a title and, unless it is a header, the class name of
 * a fragment that is created by reflection when asked for.
 */
package unnamed;

import android.app.Fragment;
import android.content.Context;

import java.util.ArrayList;

/**
 * The settings pages in the order they were added; a position is an index into that order.
 */
public class SettingsPages {

    public ArrayList<Page> pages = new ArrayList<Page>();

    public void addPage(Page page) {
        pages.add(page);
    }

    public ArrayList<Page> getPages() {
        return ( pages );
    }

    public Page getPage(int position) {
        // A position below zero or past the end gives null instead of throwing.
        return ( position >= 0 && position < pages.size() ? pages.get(position) : null );
    }

    /**
     * A page shows the fragment of the given class name under its title. A page without a
     * fragment class is a header only.
     */
    public static class Page {

        public String fragmentName = null;
        public String title = null;

        public Page(String fragmentName, String title) {
            this.fragmentName = fragmentName;
            this.title = title;
        }

        public boolean isHeader() {
            return ( fragmentName == null );
        }

        public SettingsFragment createFragment(Context context) {
            // The class named by fragmentName must extend SettingsFragment for the cast to hold.
            // Call this only on pages that are not headers, since a header has no name to
            // instantiate.
            return ( (SettingsFragment) Fragment.instantiate(context, fragmentName) );
        }
    }
}
