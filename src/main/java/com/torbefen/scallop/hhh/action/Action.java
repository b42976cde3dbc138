/*
 * Declares a runnable script step: execute takes the triggering event and returns a byte status.
 */
package com.torbefen.scallop.hhh.action;

public abstract class Action extends BaseAction {
	
	public abstract byte execute(Event eventSrc);
	
}
