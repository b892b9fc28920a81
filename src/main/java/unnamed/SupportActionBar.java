/*
 * Holds the platform ActionBar given at construction and sends each call on to the method of the
 * same name, adding nothing.
 */
package unnamed;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;

/**
 * The platform action bar under the calls the screens make.
 */
public class SupportActionBar {

    public final ActionBar actionBar;

    public SupportActionBar(ActionBar actionBar) {
        // Every method calls this bar directly, so a non-null bar must be passed.
        this.actionBar = actionBar;
    }

    public void setBackgroundDrawable(Drawable drawable) { actionBar.setBackgroundDrawable(drawable); }

    public void setElevation(float elevation) { actionBar.setElevation(elevation); }

    public void setDisplayHomeAsUpEnabled(boolean enabled) { actionBar.setDisplayHomeAsUpEnabled(enabled); }

    public void setHomeButtonEnabled(boolean enabled) { actionBar.setHomeButtonEnabled(enabled); }

    public void setDisplayShowHomeEnabled(boolean enabled) { actionBar.setDisplayShowHomeEnabled(enabled); }

    public void setIcon(Drawable icon) { actionBar.setIcon(icon); }
}
