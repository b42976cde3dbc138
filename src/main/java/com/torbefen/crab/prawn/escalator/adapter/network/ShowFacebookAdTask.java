/*
 * Runnable posted to the UI thread by the Facebook adapter to show its current rewarded video ad.
 */
package com.torbefen.crab.prawn.escalator.adapter.network;

final class ShowFacebookAdTask implements Runnable {
    final FacebookAdapter adapter;
    ShowFacebookAdTask(FacebookAdapter adapter) {
        this.adapter = adapter;
    }
    @Override
    public final void run() {
        adapter.rewardedVideoAd.show();
    }
}
