/*
 * Keeps a static list of reusable records, each holding 39 base values copied from a frame
 * template for one value id, a working copy of those values, an owner and a countdown. acquire
 * reuses a record that is both expired and not active, or appends a new one, then fills it through
 * init. start clears active and sets the countdown, which is what lets the record be handed out
 * again once timeLeft drops to 0 or below. releaseAll releases every record and drops the list.
 */
package com.torbefen.scallop.battle.actor;

import com.torbefen.scallop.hhh.gamedata.FrameTemplate;
import com.torbefen.system.lifecycle.AdLifecycle;
import com.torbefen.scallop.game.GameContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Pooled instance holding the values of a {@link FrameTemplate}, an owner
 * and a remaining time; expired instances are reused by {@link #acquire}.
 */
public final class ActorPool
implements AdLifecycle {
    public int[] currentValues = new int[39];
    public short typeId;
    private FrameTemplate template;
    public boolean active = false;
    public int[] baseValues = new int[39];
    private static List<ActorPool> pool;
    private BattleActor owner;
    public int lifetime;
    public int timeLeft;

    public static FrameTemplate lookupTemplate(int id) {
        return (FrameTemplate) GameContext.getInstance().getGameDataAddin().getFrameTemplates()[id];
    }

    /**
     * Scans the whole list and keeps the last record that is both expired and not active, so when
     * several records are free, the one nearest the end is reused.
     */
    public static ActorPool acquire(int defId, short valueId) {
        ActorPool instance = null;
        // The list is created lazily and set back to null by releaseAll, so the first acquire
        // after a release starts from an empty pool.
        if (pool == null) {
            pool = new ArrayList<ActorPool>();
        }
        for (int i = 0; i < pool.size(); ++i) {
            ActorPool candidate = pool.get(i);
            // An acquired instance stays active, and is not handed out again, until start sets
            // its time.
            if (!candidate.isExpired() || candidate.active) continue;
            instance = candidate;
        }
        if (instance == null) {
            instance = new ActorPool();
            pool.add(instance);
        }
        // init overwrites both value arrays in place, so a reused record keeps its own arrays.
        instance.init(lookupTemplate(defId), valueId);
        instance.active = true;
        return instance;
    }

    public static void releaseAll() {
        if (pool != null) {
            for (ActorPool a : pool) {
                a.release();
            }
            // Each record's template, arrays and owner are nulled before the list is dropped, so
            // records still held by callers have null fields after this.
            pool.clear();
            pool = null;
        }
    }

    @Override
    public final void release() {
        this.template = null;
        this.baseValues = null;
        this.currentValues = null;
        this.owner = null;
    }

    public final void start(int duration, BattleActor effectOwner) {
        this.active = false;
        // For a looping template the time is capped at the template duration: duration 500 with a
        // template duration of 300 gives 300. Otherwise the given duration is used as is, and a
        // value of 0 or less leaves the record expired at once.
        this.timeLeft = this.template.isLooping() ? Math.min(duration, this.template.getDuration()) : duration;
        this.owner = effectOwner;
    }

    public final void init(FrameTemplate template, short valueId) {
        this.typeId = valueId;
        this.template = template;
        // Copies exactly 39 entries into the arrays sized 39 at construction; currentValues starts
        // equal to baseValues.
        for (int i = 0; i < 39; ++i) {
            this.baseValues[i] = template.getBaseValue(i, valueId);
            this.currentValues[i] = this.baseValues[i];
        }
    }

    public final boolean isExpired() {
        return this.timeLeft <= 0;
    }

    public final BattleActor getOwner() {
        return this.owner;
    }

    public final FrameTemplate getTemplate() {
        return this.template;
    }
}
