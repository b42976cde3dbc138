/*
 * Runnable that reloads the AdMob adapter, reused for immediate and delayed retries.
 */
package com.torbefen.crab.prawn.escalator.adapter.network;

final class LoadAdMobTask implements Runnable {
    final AdMobAdapter adapter;
    LoadAdMobTask(AdMobAdapter adapter) {
        this.adapter = adapter;
    }
    @Override
    public final void run() {
        adapter.loadAd();
    }
}
