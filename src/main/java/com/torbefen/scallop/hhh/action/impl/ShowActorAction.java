/*
 * Forwards an actor, a mode and a value to GameContext.showActor. Load reads a short actor ID, a
 * byte mode and a short value. Execute resolves the actor on the event actor's BattleMap only for
 * modes that use one.
 */
package com.torbefen.scallop.hhh.action.impl;

import com.torbefen.scallop.hhh.action.Action;
import com.torbefen.scallop.hhh.action.Event;
import com.torbefen.scallop.core.render.BattleMap;
import com.torbefen.scallop.battle.actor.BattleActor;
import com.torbefen.scallop.main.GameContext;

import java.io.DataInputStream;

public class ShowActorAction extends Action {
	
	private short actorId;
	private byte mode;
	private short value;
	
	@Override
	public final byte execute(Event eventSrc){
		BattleMap map = ((BattleActor)eventSrc).getBattleMap();
		// modes 0-2 target an actor, modes 3 and 4 none
		switch (mode) {
		case 0:
		case 1:
		case 2:
			BattleActor actor = getActor(map, actorId);
			GameContext.getInstance().showActor(actor, mode, value);
			break;
		// For these modes actorId is read from the stream but not resolved.
		case 3:
		case 4:
			GameContext.getInstance().showActor(null, mode, value);
			break;
		}
		// A mode outside 0 to 4 reaches this point without calling showActor, and 0 is still
		// returned.
		return 0;
	}
	
	@Override
	public final void load(DataInputStream dis) throws Exception {
		actorId = dis.readShort();
		mode = dis.readByte();
		value = dis.readShort();
	}
}
