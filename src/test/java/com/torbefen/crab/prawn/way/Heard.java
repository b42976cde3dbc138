/*
 * Adds each ad event to this list as a string, "displayed" or "finished" followed by the complete
 * flag, in the order the events arrive.
 */
package com.torbefen.crab.prawn.way;

import com.torbefen.core.events.AdEventSource;

import java.util.ArrayList;

/**
 * Records the ad events it hears, as the game side would hear them.
 */
public class Heard extends ArrayList<String> implements AdEventSource.EventListener
{
	@Override
	public void onAdDisplayed()
	{
		add("displayed");
	}
	
	@Override
	public void onAdFinished(boolean complete)
	{
		add("finished " + complete);
	}
}
