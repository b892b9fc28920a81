/*
 * Holds a package name and the suffix after the donation prefix; both null stand for no donation.
 */
package unnamed;

/**
 * An installed donation package; its suffix names the branding resources app_name_* and
 * ic_launcher_*.
 */
public class Donation {

    public String packageName;
    public String suffix;

    public Donation(String packageName, String suffix) {
        this.packageName = packageName;
        this.suffix = suffix;
    }

    public boolean isEmpty() {
        // Empty when either field is null or empty, as with the Donation(null, null) used when no
        // package is found.
        return ( packageName == null || packageName.isEmpty() || suffix == null || suffix.isEmpty() );
    }
}
