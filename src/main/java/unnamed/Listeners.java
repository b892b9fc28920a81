/*
 * Keeps four lists of permission strings that persist between calls. Only handlePermissionResult
 * moves a permission between the sorted lists, and it first removes the permission from all three.
 * requestPermissions asks for exactly what is in denied at that moment.
 */
package unnamed;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;

/**
 * The permission helper of an activity. The activity fills {@link #permissions}, sorts them into
 * {@link #granted}, {@link #denied} and {@link #permanentlyDenied}, and asks for the denied ones
 * through {@link #requestPermissions()}; the answer comes back through
 * {@link #handlePermissionResult} to the {@link #resultListener}.
 */
public class Listeners
{
	/** An object the helper reports to; it overrides only what it wants to hear. */
	public interface Listener
	{
		/** The permissions sorted after a check or a request. */
		default void onPermissionsResult(String[] granted, String[] denied, String[] permanentlyDenied)
		{
		}
	}
	
	/** The request code of the helper's permission requests. */
	public static final int REQUEST_CODE = 1001;
	
	public final Activity activity;
	
	/** Ask for the denied permissions at once instead of reporting them. */
	public boolean autoRequest = false;
	
	/** Gets the sorted permissions. */
	public Listener resultListener = null;
	
	/** Whether a rationale is wanted, and the listener kept for it. */
	public boolean showRationale = false;
	public Listener rationaleListener = null;
	
	/** The wanted permissions and how they are sorted. */
	public ArrayList<String> permissions = new ArrayList<>();
	public ArrayList<String> granted = new ArrayList<>();
	public ArrayList<String> denied = new ArrayList<>();
	public ArrayList<String> permanentlyDenied = new ArrayList<>();
	
	public Listeners(Activity activity)
	{
		this.activity = activity;
	}
	
	/** Add a permission once to the wanted ones. */
	public void addPermission(String permission)
	{
		if (!permissions.contains(permission))
			permissions.add(permission);
	}
	
	public boolean hasPermission(String permission)
	{
		// True only for PERMISSION_GRANTED; any other answer from PermissionCheck counts as not
		// held.
		return PermissionCheck.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
	}
	
	/** Ask the user for the denied permissions; the answer arrives in the activity's onRequestPermissionsResult. */
	public void requestPermissions()
	{
		activity.requestPermissions(denied.toArray(new String[denied.size()]), REQUEST_CODE);
	}
	
	/**
	 * Sort the answered permissions and report them, or ask again for the still denied ones.
	 * @param requestAgain ask again instead of reporting while some are still denied.
	 */
	public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults, boolean requestAgain)
	{
		// Results with any other request code leave the lists unchanged.
		if (requestCode != REQUEST_CODE)
			return;
		
		// The loop stops at the shorter of the two arrays, so a cancelled request, whose arrays
		// are empty, sorts nothing.
		for (int i = 0; i < permissions.length && i < grantResults.length; i++)
		{
			String permission = permissions[i];
			granted.remove(permission);
			denied.remove(permission);
			permanentlyDenied.remove(permission);
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
				granted.add(permission);
			else
			{
				denied.add(permission);
				// A denial with no rationale to show counts as permanent, so such a permission is
				// in both denied and permanentlyDenied.
				if (!PermissionRationale.shouldShowRequestPermissionRationale(activity, permission))
					permanentlyDenied.add(permission);
			}
		}
		
		// With requestAgain, the request repeats while any permission is denied, and the listener
		// hears nothing in the meantime. Without a listener, the result is only kept in the lists.
		if (requestAgain && !denied.isEmpty())
			requestPermissions();
		else if (resultListener != null)
			resultListener.onPermissionsResult(granted.toArray(new String[granted.size()]),
				denied.toArray(new String[denied.size()]), permanentlyDenied.toArray(new String[permanentlyDenied.size()]));
	}
}
