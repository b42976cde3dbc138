/*
 * Reads a frame rate as one byte from the script and applies it to the GameContext singleton when
 * run, returning 0.
 */
package com.torbefen.scallop.hhh.action.impl;

import com.torbefen.scallop.hhh.action.Action;
import com.torbefen.scallop.hhh.action.Event;
import com.torbefen.scallop.main.GameContext;

import java.io.DataInputStream;

public class SetFpsAction extends Action {
	
	private byte fps;
	
	@Override
	public final byte execute(Event eventSrc){
		GameContext.getInstance().setFps(fps);
		return 0;
	}
	
	@Override
	public final void load(DataInputStream dis) throws Exception {
		// readByte is signed, so the stored value ranges from -128 to 127.
		fps = dis.readByte();
	}
	
}
