/*
 * Passes each ad callback it receives, such as AdManager's, to every registered listener in the
 * order they registered. Listeners are kept in a copy-on-write list, so a listener added from
 * another thread never disturbs a loop that is already firing.
 */
package com.torbefen.core.events;

import com.torbefen.crab.prawn.escalator.adapter.AdCallback;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Carries the ad events that it is handed on to every registered listener.
 */
public class AdEventSource implements AdCallback
{
	public interface EventListener extends AdCallback
	{
	}
	
	// listeners register from other threads than the one that fires
	private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();
	
	public void addListener(EventListener listener)
	{
		// a listener registered twice still hears each event once
		listeners.addIfAbsent(listener);
	}
	
	@Override
	public void onAdDisplayed()
	{
		// Iterates over a snapshot, so a listener added while this loop runs first hears the next
		// event.
		for (EventListener listener : listeners)
		{
			listener.onAdDisplayed();
		}
	}
	
	@Override
	public void onAdFinished(boolean complete)
	{
		for (EventListener listener : listeners)
		{
			listener.onAdFinished(complete);
		}
	}
}
