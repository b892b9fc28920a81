/*
 * Scans the installed packages on each update call and passes the first match to the listener
 * along with the trial flag. setActive(true) runs an update with trial false, and setActive(false)
 * does nothing.
 */
package unnamed;

import android.content.pm.PackageInfo;

import com.oblenex.currencyeyes.MultilingApplication;

/**
 * Finds an installed donation package (PREFIX + suffix) and hands it, or an empty donation, to
 * the listener.
 */
public class DonationListeners {

    public static final String PREFIX = MultilingApplication.packageName + ".donation.";

    public MultilingApplication app;
    public DonationManager.Listener listener;

    public DonationListeners(MultilingApplication app, DonationManager.Listener listener) {
        this.app = app;
        this.listener = listener;
    }

    public void update(boolean trial) {
        Donation donation = new Donation(null, null);
        for (PackageInfo info : app.getPackageManager().getInstalledPackages(0)) {
            // Only the first package with the prefix is taken, in the package manager's order; the
            // suffix is the rest of its name.
            if (info.packageName.startsWith(PREFIX)) {
                donation = new Donation(info.packageName, info.packageName.substring(PREFIX.length()));
                break;
            }
        }
        listener.applyDonation(donation, trial);
    }

    /**
     * The main screen activates the monitor when it is created, which applies the donation found.
     */
    public void setActive(boolean active) {
        if (active)
            update(false);
    }
}
