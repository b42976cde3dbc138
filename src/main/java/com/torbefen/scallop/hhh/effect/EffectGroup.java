/*
 * Keeps the effects drawn each frame in an active list and reuses finished ones from a pool.
 * addEffect reinitialises a pooled effect or creates a new one. update draws every active effect
 * and moves dead ones to the pool. recycleAll moves all active effects to the pool at once. Both
 * lists are created together on the first addEffect with a non-null image name, and release frees
 * both and nulls them.
 */
package com.torbefen.scallop.hhh.effect;

import com.torbefen.base.lifecycle.AdLifecycle;
import com.torbefen.squid.graphics.Graphics;

import java.util.ArrayList;
import java.util.List;

public final class EffectGroup implements AdLifecycle {
	
	private List<Effect> activeEffects;
	private List<Effect> pooledEffects;
	
	public final void addEffect(int eventType, int actionId,
			String imageName, long duration, long interval, byte mode,
			byte bit, short beginX, short beginY, short offsetX,
			short offsetY) {
		// A null image name adds nothing, and if no effect was added before, both lists stay null.
		if (imageName != null) {
			if (activeEffects == null) activeEffects = new ArrayList<Effect>();
			if (pooledEffects == null) pooledEffects = new ArrayList<Effect>();
			// Taking index 0 and then removing it reuses the oldest pooled effect with the new
			// parameters.
			if (pooledEffects.size() > 0) {
				Effect effect = pooledEffects.get(0);
				effect.init(eventType, actionId, imageName, duration, interval, mode, bit, beginX, beginY, offsetX, offsetY);
				pooledEffects.remove(0);
				activeEffects.add(effect);
			} else {
				activeEffects.add(new Effect(eventType, actionId, imageName,
						duration, interval, mode, bit, beginX, beginY,
						offsetX, offsetY));
			}
		}
	}
	
	@Override
	public final void release() {
		if (activeEffects != null) {
			for (Effect effect : activeEffects) {
				effect.release();
			}
			activeEffects.clear();
			activeEffects = null;
		}
		if (pooledEffects != null) {
			for (Effect effect : pooledEffects) {
				effect.release();
			}
			pooledEffects.clear();
			pooledEffects = null;
		}
	}
	
	public final void update(Graphics g, int x, int y) {
		if (activeEffects != null) {
			// Walking backwards lets remove(i) run inside the loop without skipping the next
			// element. pooledEffects is non-null here because both lists are created together.
			for (int i = activeEffects.size() - 1; i >= 0; i--) {
				Effect effect = activeEffects.get(i);
				effect.draw(g, x, y);
				// An effect is still drawn on the frame it stops being alive, then pooled.
				if (!effect.isAlive()) {
					// 退换给pool
					activeEffects.remove(i);
					pooledEffects.add(effect);
				}
			}
		}
	}
	
	public final void recycleAll() {
		// Active effects are moved without release, so addEffect can later reinitialise them from
		// the pool.
		if (pooledEffects != null && activeEffects != null) {
			for (Effect effect : activeEffects) {
				pooledEffects.add(effect);
			}
			activeEffects.clear();
		}
	}
	
}
