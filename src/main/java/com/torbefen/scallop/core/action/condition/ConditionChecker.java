/*
 * Evaluates numbered script conditions for an event. It casts the event to a BattleActor and asks
 * BattleMap whether that actor is in contact; one code also requires an input key to be held.
 */
package com.torbefen.scallop.core.action.condition;

import com.torbefen.scallop.hhh.action.Condition;
import com.torbefen.scallop.hhh.action.Event;
import com.torbefen.scallop.core.render.BattleMap;
import com.torbefen.scallop.battle.actor.BattleActor;
import com.torbefen.scallop.input.Input;

public final class ConditionChecker implements Condition {

	@Override
	public final boolean check(int condition, Event ev) {
		boolean result = true;
		BattleActor actor = (BattleActor) ev;
		// Codes 0 and 5 are opposites. Code 4 keeps the initial true, and every unlisted code
		// yields false.
		switch (condition) {
		case 0:
			result = BattleMap.isInContact(actor);
			break;
		case 1:
			result = Input.isKeyPressed(65536)
					&& BattleMap.isInContact(actor);
			break;
		case 4:
			break;
		case 5:
			result = !BattleMap.isInContact(actor);
			break;
		default:
			result = false;
			break;
		}
		return result;
	}
}
