/*
 * Forwards AppLovin display events to the adapter's callback and starts a fresh preload once the
 * shown ad is hidden.
 */
package com.torbefen.crab.prawn.escalator.adapter.network;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;

final class AppLovinDisplayListener implements AppLovinAdDisplayListener {
    final AppLovinAdapter adapter;
    AppLovinDisplayListener(AppLovinAdapter adapter) {
        this.adapter = adapter;
    }
    @Override
    public final void adDisplayed(AppLovinAd ad) {
        if (adapter.callback != null) {
            adapter.callback.onAdDisplayed();
        }
    }
    @Override
    public final void adHidden(AppLovinAd ad) {
        if (adapter.callback != null) {
            // Any hide is reported as complete; no reward state is checked here.
            adapter.callback.onAdFinished(true);
        }
        adapter.loadAd();
    }
}
