/*
 * AdMediator's listener on the app's AdEventSource, registered by InitTask. A finished video
 * stamps the owner's lastLoadTime with the wall clock, so the next placement has to wait out the
 * gap again; the displayed event is ignored.
 */
package com.torbefen.crab.prawn.way;

import com.torbefen.core.events.AdEventSource;

final class AdEventListener implements AdEventSource.EventListener
{
	// constructor
	AdEventListener(AdMediator owner)
	{
		this.owner = owner;
	}
	
	final AdMediator owner;
	
	@Override
	public final void onAdDisplayed()
	{
	}
	
	@Override
	public final void onAdFinished(boolean complete)
	{
		// A full screen video just ended: placements keep the gap from now on.
		owner.lastLoadTime = System.currentTimeMillis();
	}
}
