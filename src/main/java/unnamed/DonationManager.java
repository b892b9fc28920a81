/*
 * Declares only the Listener callback, which gets the donation and the trial flag.
 */
package unnamed;

/**
 * Who is told of the donation found on the device.
 */
public interface DonationManager {

    interface Listener {
        void applyDonation(Donation donation, boolean trial);
    }
}
