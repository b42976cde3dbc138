/*
 * Base class for script actions. The constructor takes the script addin and game data from the
 * GameContext singleton. Subclasses then call evaluate to read a number from one of several
 * sources, and getActor or getActorId to resolve a script actor ID through the addin's replacement
 * mapping.
 */
package com.torbefen.scallop.hhh.action;

import com.torbefen.base.lifecycle.AdLifecycle;
import com.torbefen.io.loader.Loadable;
import com.torbefen.scallop.hhh.gamedata.GameData;
import com.torbefen.scallop.core.render.BattleMap;
import com.torbefen.scallop.battle.actor.BattleActor;
import com.torbefen.scallop.main.GameContext;

public abstract class BaseAction implements Loadable, AdLifecycle {
	
	private ScriptAddin scriptAddin;
	
	protected GameData gameData;
	
	public BaseAction() {
		scriptAddin = GameContext.getInstance().getScriptAddin();
		gameData = GameContext.getInstance().getGameDataAddin();
	}
	
	// Reads a value by source type: actor stat, system variable, task value or goods count
	public final int evaluate(BattleMap battleMap, short actorId, byte type, short id) {
		// Types 0, 1, 2, 5 and 8 pass the type itself to the resolved actor's getStatBy, with id
		// as the stat key. Type 7 always gives 0, and any unlisted type gives -1.
		int value = -1;
		switch (type) {
		case 0:
		case 1:
		case 2:
		case 5:
		case 8:
			value = getActor(battleMap, actorId).getStatBy(type, id);
			break;
		case 3:
			value = gameData.getSystemVariate(id).getValue();
			break;
		case 4:
			value = gameData.getTask(id).getValue();
			break;
		case 6:
			value = gameData.getGoods(id).getCount();
			break;
		case 7:
			value = 0;
			break;
		default:
			value = -1;
		}
		return value;
	}

	protected final BattleActor getActor(BattleMap map, int actorId) {
		// The script's ID is first mapped by getReplaceActorID, and the mapped ID is then looked
		// up with findActor on the given map.
		return map.findActor(getActorId(actorId));
	}
	
	protected final int getActorId(int actorId) {
		return scriptAddin.getReplaceActorID(actorId);
	}
	
	@Override
	public void release() {
		
	}
}
