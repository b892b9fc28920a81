/*
 * Passes the question to Activity.shouldShowRequestPermissionRationale for the given permission
 * and returns its answer as it is.
 */
package unnamed;

import android.app.Activity;

/**
 * Whether the system would show a rationale before asking for a denied permission; false for a
 * permission the user denied for good (or never asked for).
 */
public class PermissionRationale
{
	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission)
	{
		return activity.shouldShowRequestPermissionRationale(permission);
	}
}
