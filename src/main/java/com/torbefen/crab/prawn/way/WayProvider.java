/*
 * Supplies the WayInfo whose names set the order in which AdManager tries its networks.
 */
package com.torbefen.crab.prawn.way;

/**
 * Tells AdManager which way its adapters go.
 */
public interface WayProvider
{
	WayInfo getInfo();
}
