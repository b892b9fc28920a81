/*
 * When run, reads the index from the activity's current intent and calls setCurrentItem on the
 * pager that HelpActivity.getPager returns. The titles array serves only for the range check.
 */
package unnamed;

import com.oblenex.currencyeyes.HelpActivity;

/**
 * Shows the help page that the "TabIndex" extra names; without it, or out of the titles' range,
 * the first page stays.
 */
public class TabPostRunnable implements Runnable {

    public HelpActivity activity;
    public String[] titles;

    public TabPostRunnable(HelpActivity activity, String[] titles) {
        this.activity = activity;
        this.titles = titles;
    }

    @Override
    public void run() {
        int index = activity.getIntent().getIntExtra("TabIndex", 0);
        if (index >= 0 && index < titles.length)
            HelpActivity.getPager(activity).setCurrentItem(index);
    }
}
