/*
 * Selects an actor on the event actor's BattleMap. The ID selected is attributeId read from the
 * script, after mapping through getActorId. Execute returns 0.
 */
package com.torbefen.scallop.hhh.action.impl;

import com.torbefen.scallop.hhh.action.Action;
import com.torbefen.scallop.hhh.action.Event;
import com.torbefen.scallop.core.render.BattleMap;
import com.torbefen.scallop.battle.actor.BattleActor;

import java.io.DataInputStream;

public class SetAttributeAction extends Action {

	private short attributeId;
	
	@Override
	public final byte execute(Event eventSrc){
		// The event must be a BattleActor; any other Event throws ClassCastException here.
		BattleActor actor = ((BattleActor) eventSrc);
		BattleMap map = actor.getBattleMap();
		map.selectActor(getActorId(attributeId));
		return 0;
	}
	
	@Override
	public final void load(DataInputStream dis) throws Exception {
		attributeId = dis.readShort();
	}
}
