/*
 * Handler callback for AdMediator's delayed messages: what 0 carries a placement string in obj and
 * shows it, and what 1 resets the gap clock.
 */
package com.torbefen.crab.prawn.way;

import android.os.Handler;
import android.os.Message;

final class DelayedCallback implements Handler.Callback
{
	// constructor
	DelayedCallback(AdMediator owner)
	{
		this.owner = owner;
	}
	
	final AdMediator owner;
	
	@Override
	public final boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case 0:
				// a placement
				AdMediator.showAd(owner, (String)msg.obj);
				return true;
			case 1:
				// refresh: the next placement passes the gap check at once
				AdMediator.resetLastLoadTime(owner);
				return true;
			default:
				// Any other code goes back to the Handler's own handleMessage.
				return false;
		}
	}
}
