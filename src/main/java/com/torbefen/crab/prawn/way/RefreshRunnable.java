/*
 * Posted to apply AdMediator's enabled flag to its ad container: visible when enabled, GONE
 * otherwise. After release there is no container to change.
 */
package com.torbefen.crab.prawn.way;

import android.view.View;

final class RefreshRunnable implements Runnable
{
	// constructor
	RefreshRunnable(AdMediator owner)
	{
		this.owner = owner;
	}
	
	final AdMediator owner;
	
	@Override
	public final void run()
	{
		// Shows or hides the ad container as the last enable command set it.
		if (owner.adContainer != null)
		{
			owner.adContainer.setVisibility(owner.enabled ? View.VISIBLE : View.GONE);
		}
	}
}
