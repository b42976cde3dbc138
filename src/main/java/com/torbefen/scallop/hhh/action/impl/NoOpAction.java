/*
 * Does nothing when run and returns 0, but load still consumes its record.
 */
package com.torbefen.scallop.hhh.action.impl;

import com.torbefen.scallop.hhh.action.Action;
import com.torbefen.scallop.hhh.action.Event;

import java.io.DataInputStream;

public class NoOpAction extends Action {
	
	@Override
	public final byte execute(Event eventSrc){
		return 0;
	}
	
	@Override
	public final void load(DataInputStream dis) throws Exception {
		// Two shorts are skipped so the stream stays aligned for the next record.
		dis.readShort();
		dis.readShort();
	}
	
}
