/*
 * The adapter order that a provider hands out; AdGroup implements it with its JSON "order".
 */
package com.torbefen.crab.prawn.way;

public interface WayInfo
{
	/**
	 * The preferred adapter order; null when there is none.
	 */
	String[] getAdapterNames();
}
