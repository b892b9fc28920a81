/*
 * Two independent static checks, each returning true on its own sign of root.
 */
package unnamed;

import android.os.Build;

import java.io.File;

/**
 * Signs of a rooted device, for the anti-tamper check.
 */
public class RootDetector {

    /** An su binary or a superuser app in one of the usual places. */
    public static boolean checkRootMethod1() {
        String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/su/bin/su" };
        for (String path : paths) {
            // The first path found ends the search. A path the app can't see counts as absent,
            // because exists returns false for it.
            if (new File(path).exists())
                return ( true );
        }
        return ( false );
    }

    /** A build signed with test keys. */
    public static boolean checkRootMethod2() {
        // Build.TAGS can be null, hence the guard before contains.
        return ( Build.TAGS != null && Build.TAGS.contains("test-keys") );
    }
}
