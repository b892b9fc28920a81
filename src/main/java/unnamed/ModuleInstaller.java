/*
 * A dialog fragment that stores a title and a message before it is shown and builds an alert
 * dialog from them, with both buttons reporting to the same listener.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.oblenex.currencyeyes.R;

/**
 * The dialog that offers to install the missing currency module of a location. Its two buttons
 * answer through {@link #listener}: install (BUTTON_POSITIVE) or not (BUTTON_NEGATIVE).
 */
public class ModuleInstaller extends DialogFragment
{
	public DialogInterface.OnClickListener listener = null;
	public String title = null;
	public String message = null;
	
	/**
	 * Show the offer over the activity.
	 * @return true if the offer is shown, false if the activity can't show it now (its state is
	 * saved already, or the offer is still attached).
	 */
	public boolean prompt(Activity activity, String title, String message)
	{
		// Stored before show because onCreateDialog reads these fields when the fragment manager
		// creates the dialog.
		this.title = title;
		this.message = message;
		try
		{
			// show commits a fragment transaction, which throws IllegalStateException after the
			// activity saved its state or for a fragment already added.
			show(activity.getFragmentManager(), "ModuleInstaller");
		}
		catch (IllegalStateException ex)
		{
			return false;
		}
		
		return true;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The caller sets listener before prompt, and the which argument tells the buttons apart.
		// A null listener leaves the buttons only dismissing the dialog.
		return new AlertDialog.Builder(getActivity())
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(R.string.module_installer_install, listener)
			.setNegativeButton(R.string.module_installer_no, listener)
			.create();
	}
}
