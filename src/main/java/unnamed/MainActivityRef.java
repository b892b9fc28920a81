/*
 * Listener that holds a final reference to the given MainActivity and adds no behaviour.
 */
package unnamed;

import com.oblenex.currencyeyes.MainActivity;

public class MainActivityRef implements Listeners.Listener {

    public final MainActivity activity;

    public MainActivityRef(final MainActivity activity) {
        this.activity = activity;
    }
}
