/*
 * Forwards a click on a view to the owning AdGroup's handleClick, then logs a click event through
 * that group's host.
 */
package com.torbefen.crab.prawn.way;

import android.view.View;

import com.torbefen.crab.StringTable;
import com.torbefen.crab.tap.AdEvent;

final class ButtonClickListener implements View.OnClickListener
{
	// constructor
	ButtonClickListener(AdGroup owner)
	{
		this.owner = owner;
	}
	
	final AdGroup owner;
	
	@Override
	public final void onClick(View v)
	{
		owner.handleClick();
		
		owner.host.logEvent(StringTable.strings[33], AdEvent.CLICK);
	}
}
