/*
 * A dialog fragment that takes its rows in show, turns their titles into the list of an alert
 * dialog and reports through one listener. A tap on a row maps the row position back to the item's
 * id. Closing the dialog by any path reaches onDismiss, which tells the listener.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * The options-menu dialog of the main screen. It lists the given items, hands the chosen item's id
 * to the listener and tells the listener when it closes. The owner makes it non-cancelable, so it
 * closes through an item or its cancel button.
 */
public class OptionsMenu extends DialogFragment implements DialogInterface.OnClickListener
{
	/** Carries out the chosen item and learns when the menu closes. */
	public static interface Listener
	{
		public void onItemSelected(int id);
		
		public void onMenuClosed();
	}
	
	/** One row of the menu: the id handed to the listener and the title shown. */
	public static class Item
	{
		public final int id;
		public final String title;
		
		public Item(int id, String title)
		{
			this.id = id;
			this.title = title;
		}
	}
	
	public Listener listener = null;
	
	/** The rows of the menu, in the order shown. */
	public Item[] items = new Item[0];
	
	/**
	 * Show the menu with the given rows over the activity.
	 * @return true if the menu is shown, false if the activity can't show it now (its state is
	 * saved already, or the menu is still attached).
	 */
	public boolean show(Activity activity, Item[] items)
	{
		// Stored before show because onCreateDialog builds the titles from this array.
		this.items = items;
		try
		{
			show(activity.getFragmentManager(), "OptionsMenu");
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
		// Titles are copied in the same order as items, so the position the dialog reports is an
		// index into items.
		String[] titles = new String[items.length];
		for (int i = 0; i < items.length; i++)
			titles[i] = items[i].title;
		
		return new AlertDialog.Builder(getActivity())
			.setTitle(getActivity().getTitle())
			.setItems(titles, this)
			.setNegativeButton(android.R.string.cancel, this)
			.create();
	}
	
	/* A row's position, or a negative button code for the cancel button. */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The range check drops the cancel button's negative code. Example: with three items, a
		// tap on the second row gives which 1 and hands items[1].id to the listener.
		if (which >= 0 && which < items.length && listener != null)
			listener.onItemSelected(items[which].id);
	}
	
	/* Every way of closing ends here, so the owner can show the menu again. */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// super runs first, so DialogFragment finishes its own dismissal before the listener is
		// told.
		super.onDismiss(dialog);
		
		if (listener != null)
			listener.onMenuClosed();
	}
}
