// Stand-in for the Google Mobile Ads SDK: a full screen ad that loads when its unit id is
// well-formed, and opens and closes when shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = false;
        boolean fills = MobileAds.isWellFormedUnit(adUnitId);
        Log.i(MobileAds.TAG, "interstitial " + adUnitId + (fills ? " loaded" : " failed to load"));
        MobileAds.answer(() -> {
            loaded = fills;
            if (listener != null) {
                if (fills) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(MobileAds.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        Log.i(MobileAds.TAG, "interstitial " + adUnitId + " shown");
        // Here it opens and closes at once with no ad on screen; in the SDK it closes only when
        // the user dismisses it.
        MobileAds.answer(() -> {
            if (listener != null) {
                listener.onAdOpened();
                listener.onAdClosed();
            }
        });
    }
}
