/*
 * Rewrites one base stat of a script-chosen actor. Execute reads the stat's current value through
 * getStatBy with source 0, then passes it with level and the min/max bounds from load to
 * ValueCalculator. The result is stored back with setBaseInfo.
 */
package com.torbefen.scallop.hhh.action.impl;

import com.torbefen.scallop.hhh.action.Action;
import com.torbefen.scallop.hhh.action.Event;
import com.torbefen.scallop.battle.actor.BattleActor;
import com.torbefen.scallop.util.ValueCalculator;

import java.io.DataInputStream;

public class SetBaseInfoAction extends Action {
	
	private short actorId;
	private byte infoType;
	private byte level;
	private int minValue;
	private int maxValue;
	
	@Override
	public final byte execute(Event eventSrc){
		BattleActor actor = getActor(((BattleActor)eventSrc).getBattleMap(), actorId);
		int currentValue = actor.getStatBy(0, infoType);
		// The int result is narrowed to short, so values outside -32768..32767 wrap around.
		actor.setBaseInfo(infoType, (short) ValueCalculator.calculate(level, currentValue, minValue, maxValue));
		return 0;
	}
	
	@Override
	public final void load(DataInputStream dis) throws Exception {
		// Record layout: a short actor ID, a byte stat type, a byte level, then two ints for the
		// bounds.
		actorId = dis.readShort();
		infoType = dis.readByte();
		level = dis.readByte();
		minValue = dis.readInt();
		maxValue = dis.readInt();
	}
}
