/*
 * An ArrayAdapter over tip strings that adds nothing to the base class; the three layout arguments
 * pass straight through.
 */
package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * One tip a row, its text in the given text view of the row layout.
 */
public class TipAdapter extends ArrayAdapter<String> {

    public TipAdapter(Context context, int resource, int textViewResourceId, List<String> tips) {
        super(context, resource, textViewResourceId, tips);
    }
}
