package com.torbefen.scallop.hhh.effect;

import com.torbefen.base.lifecycle.AdLifecycle;
import com.torbefen.squid.graphics.Graphics;

import java.util.ArrayList;
import java.util.List;

/**
 * Finished effects are kept in a pool so that addEffect can reuse an Effect instead of allocating
 * a new one.
 */
public final class EffectGroup implements AdLifecycle {
	
	private List<Effect> activeEffects;
	private List<Effect> pooledEffects;
	
	public final void addEffect(int eventType, int actionId,
			String imageName, long duration, long interval, byte mode,
			byte bit, short beginX, short beginY, short offsetX,
			short offsetY) {
		// A null image name adds nothing. Both lists are created together here, so they are either
		// both null or both set.
		if (imageName != null) {
			if (activeEffects == null) activeEffects = new ArrayList<Effect>();
			if (pooledEffects == null) pooledEffects = new ArrayList<Effect>();
			if (pooledEffects.size() > 0) {
				Effect ev = pooledEffects.get(0);
				// A pooled effect is re-initialised with the new parameters before it becomes
				// active again.
				ev.init(eventType, actionId, imageName, duration, interval, mode, bit, beginX, beginY, offsetX, offsetY);
				pooledEffects.remove(0);
				activeEffects.add(ev);
			} else {
				activeEffects.add(new Effect(eventType, actionId, imageName,
						duration, interval, mode, bit, beginX, beginY,
						offsetX, offsetY));
			}
		}
	}
	
	@Override
	public final void release() {
		// Both lists are nulled after release, and the next addEffect creates them again.
		if (activeEffects != null) {
			for (Effect action : activeEffects) {
				action.release();
			}
			activeEffects.clear();
			activeEffects = null;
		}
		if (pooledEffects != null) {
			for (Effect action : pooledEffects) {
				action.release();
			}
			pooledEffects.clear();
			pooledEffects = null;
		}
	}
	
	public final void update(Graphics g, int x, int y) {
		if (activeEffects != null) {
			// The loop runs backwards so that remove(i) does not shift effects not yet visited. A
			// dying effect is still drawn this frame.
			for (int i = activeEffects.size() - 1; i >= 0; i--) {
				Effect action = activeEffects.get(i);
				action.draw(g, x, y);
				if (!action.isAlive()) {
					// 退换给pool
					activeEffects.remove(i);
					pooledEffects.add(action);
				}
			}
		}
	}
	
	/**
	 * Active effects go to the pool without being released. This does nothing before the first
	 * addEffect or after release.
	 */
	public final void recycleAll() {
		if (pooledEffects != null && activeEffects != null) {
			for (Effect action : activeEffects) {
				pooledEffects.add(action);
			}
			activeEffects.clear();
		}
	}
	
}
