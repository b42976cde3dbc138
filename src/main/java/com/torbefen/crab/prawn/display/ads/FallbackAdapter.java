/*
 * An adapter with no network behind it: it initializes and releases nothing, never shows, and
 * reports the name Fallback with the category it inherits.
 */
package com.torbefen.crab.prawn.display.ads;

import com.torbefen.crab.prawn.way.AdapterBase;
import com.torbefen.crab.tap.Entry;

import java.util.Properties;

/**
 * Holds the first slot of AdMediator's adapters. It has no network behind it, so it never shows
 * and the placement goes on to the next adapter, in the end to the group's own default.
 */
public class FallbackAdapter extends AdapterBase
{
	// constructor
	public FallbackAdapter()
	{
	}
	
	// AdapterBase methods
	@Override
	public final void initialize(Entry entry, Properties settings)
	{
	}
	
	@Override
	public final boolean show()
	{
		// false tells the caller that nothing was shown.
		return false;
	}
	
	@Override
	public final void release()
	{
	}
	
	@Override
	public final String getName()
	{
		return "Fallback";
	}
	
	@Override
	public final String getCategory()
	{
		// Inherited from AdapterBase, so it is "default" unless it is reassigned.
		return category;
	}
}
