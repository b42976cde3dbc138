package com.torbefen.scallop.battle.actor;

/**
 * Forwards positive hit counts to a {@link Projectile}.
 */
final class FrameListener
implements BattleActor.HitCounter {
    final Projectile target;

    FrameListener(Projectile target) {
        this.target = target;
    }

    @Override
    public final void onHits(int count) {
        // Zero and negative counts are dropped.
        if (count > 0) {
            this.target.addHits(count);
        }
    }
}
