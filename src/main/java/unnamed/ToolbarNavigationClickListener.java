/*
 * Click listener that forwards every click, whatever view was clicked, to the toolbar given at
 * construction by calling its c method.
 */
package unnamed;

import android.support.v7.widget.Toolbar;
import android.view.View;

public class ToolbarNavigationClickListener implements View.OnClickListener {

    public final Toolbar toolbar;

    public ToolbarNavigationClickListener(final Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    @Override
    public void onClick(View v) {
        this.toolbar.c();
    }
}
