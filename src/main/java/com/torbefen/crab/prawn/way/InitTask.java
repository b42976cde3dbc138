/*
 * Registers AdMediator's eventListener with the AdEventSource that Entry exposes through
 * getComponent, so finished videos reach the mediator.
 */
package com.torbefen.crab.prawn.way;

import com.torbefen.core.events.AdEventSource;
import com.torbefen.crab.tap.Entry;

final class InitTask implements Runnable
{
	// constructor
	InitTask(AdMediator owner, Entry entry)
	{
		this.owner = owner;
		this.entry = entry;
	}
	
	final AdMediator owner;
	final Entry entry;
	
	@Override
	public final void run()
	{
		// The mediator hears the rewarded video events that the app's event source carries.
		AdEventSource source = (AdEventSource)entry.getComponent(AdEventSource.class);
		// With no source, or with a mediator that has already been released, nothing is
		// registered.
		if (source != null && owner.eventListener != null)
		{
			source.addListener(owner.eventListener);
		}
	}
}
