/*
 * Reads a counted array of ScriptActor entries from a stream and owns them. Each entry gets the
 * addin passed to the constructor, and release releases every entry.
 */
package com.torbefen.scallop.hhh.action;

import com.torbefen.base.lifecycle.AdLifecycle;

import java.io.DataInputStream;

public final class ActionList implements AdLifecycle {
	
	private ScriptAddin scriptAddin;
	
	private ScriptActor actors[];

	protected ActionList(ScriptAddin addin) {
		scriptAddin = addin;
	}
	
	protected final ActionList load(DataInputStream dis) throws Exception {
		// The count is a signed short, so a negative value makes the array allocation throw
		// NegativeArraySizeException.
		short length = dis.readShort();
		actors = new ScriptActor[length];
		for (int i = 0; i < length; i++) {
			actors[i] = new ScriptActor(scriptAddin);
			actors[i].load(dis);
		}
		return this;
	}
	
	public final ScriptActor[] getActors() {
		return actors;
	}

	@Override
	public final void release() {
		// A second call finds actors null and does nothing.
		if (actors != null) {
			// 回收
			for (int i = 0; i < actors.length; i++) {
				if (actors[i] != null) {
					actors[i].release();
					actors[i] = null;
				}
			}
			actors = null;
		}
	}

}
