/*
 * Stores received AppLovin ads on the adapter and schedules another preload when a load fails.
 */
package com.torbefen.crab.prawn.escalator.adapter.network;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;

final class AppLovinLoadListener implements AppLovinAdLoadListener {
    final AppLovinAdapter adapter;
    AppLovinLoadListener(AppLovinAdapter adapter) {
        this.adapter = adapter;
    }
    @Override
    public final void adReceived(AppLovinAd ad) {
        // Only the latest ad is kept; isReady and show read it from the adapter.
        adapter.loadedAd = ad;
    }
    @Override
    public final void failedToReceiveAd(int errorCode) {
        // Each failure starts a new preload after 10 seconds.
        adapter.handler.postDelayed(adapter::loadAd, 10 * 1000L);
    }
}
