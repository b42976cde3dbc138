/*
 * Entry.logEvent writes a value's name before the event name, as in CLICK followed by that name.
 */
package com.torbefen.crab.tap;

/**
 * Kinds of ad events that Entry logs.
 */
public enum AdEvent
{
	CLICK
}
