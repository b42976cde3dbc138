/*
 * Runnable that shows the AdMob adapter's loaded rewarded ad; the adapter posts it to the UI
 * thread.
 */
package com.torbefen.crab.prawn.escalator.adapter.network;

final class ShowAdMobTask implements Runnable {
    final AdMobAdapter adapter;
    ShowAdMobTask(AdMobAdapter adapter) {
        this.adapter = adapter;
    }
    @Override
    public final void run() {
        adapter.rewardedAd.show();
    }
}
