/*
 * When run, adds count of one equipment ID to the current BattleMap without using the event, and
 * returns 0.
 */
package com.torbefen.scallop.hhh.action.impl;

import com.torbefen.scallop.hhh.action.Action;
import com.torbefen.scallop.hhh.action.Event;
import com.torbefen.scallop.core.render.BattleMap;

import java.io.DataInputStream;

public class AddEquipmentAction extends Action {

	private short equipmentId;
	private short count;
	
	@Override
	public final byte execute(Event eventSrc){
		BattleMap.getCurrent().addEquipment(equipmentId, count);
		return 0;
	}
	
	@Override
	public final void load(DataInputStream dis) throws Exception {
		// The record's first short is read and discarded so that the next two shorts land in the
		// right fields.
		dis.readShort();
		equipmentId = dis.readShort();
		count = dis.readShort();
	}
}
