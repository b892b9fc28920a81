/*
 * Passes a permission query to Activity.checkSelfPermission and returns its result as it is.
 */
package unnamed;

import android.app.Activity;

/**
 * Whether the activity holds a permission: PackageManager.PERMISSION_GRANTED (0) or
 * PERMISSION_DENIED.
 */
public class PermissionCheck
{
	public static int checkSelfPermission(Activity activity, String permission)
	{
		return activity.checkSelfPermission(permission);
	}
}
