/*
 * Handles any button of a dialog owned by an AdGroup, since which is ignored: it dismisses the
 * dialog, logs a click through the group's host, and then calls the host's onConfirmed.
 */
package com.torbefen.crab.prawn.way;

import android.content.DialogInterface;

import com.torbefen.crab.StringTable;
import com.torbefen.crab.tap.AdEvent;

final class DialogClickListener implements DialogInterface.OnClickListener
{
	// constructor
	DialogClickListener(AdGroup owner)
	{
		this.owner = owner;
	}
	
	final AdGroup owner;
	
	// DialogInterface.OnClickListener callback method
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		
		owner.host.logEvent(StringTable.strings[30], AdEvent.CLICK);
		owner.host.onConfirmed();
	}
}
