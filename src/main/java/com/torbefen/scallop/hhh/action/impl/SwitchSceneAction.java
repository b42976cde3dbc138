/*
 * Starts loading a new scene through GameContext with a position, a transition byte and a delay.
 * It returns status 2, whereas the other actions here return 0.
 */
package com.torbefen.scallop.hhh.action.impl;

import com.torbefen.scallop.hhh.action.Action;
import com.torbefen.scallop.hhh.action.Event;
import com.torbefen.scallop.main.GameContext;

import java.io.DataInputStream;

public class SwitchSceneAction extends Action {

	private short sceneId;
	private short posX;
	private short posY;
	private byte transition;
	private short delay;
	
	@Override
	public final byte execute(Event eventSrc){
		try {
			GameContext.getInstance().switchSceneLoad(sceneId, posX, posY, transition, delay);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 2;
	}
	
	@Override
	public final void load(DataInputStream dis) throws Exception {
		sceneId = dis.readShort();
		posX = dis.readShort();
		posY = dis.readShort();
		transition = dis.readByte();
		delay = dis.readShort();
	}
}
