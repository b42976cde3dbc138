// Stand-in for the Google Mobile Ads SDK: a rewarded video that loads when its unit id is
// well-formed, and opens, plays, rewards and closes when shown.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public final class RewardedVideoAd {
    private RewardedVideoAdListener listener;
    private String adUnitId;
    private boolean loaded;
    private boolean destroyed;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        this.adUnitId = adUnitId;
        loaded = false;
        boolean fills = MobileAds.isWellFormedUnit(adUnitId);
        Log.i(MobileAds.TAG, "rewarded video " + adUnitId + (fills ? " loaded" : " failed to load"));
        MobileAds.answer(() -> {
            if (destroyed || listener == null) {
                return;
            }
            loaded = fills;
            if (fills) {
                listener.onRewardedVideoAdLoaded();
            } else {
                listener.onRewardedVideoAdFailedToLoad(MobileAds.ERROR_CODE_NO_FILL);
            }
        });
    }

    public void show() {
        if (!loaded || destroyed) {
            return;
        }
        loaded = false;
        Log.i(MobileAds.TAG, "rewarded video " + adUnitId + " shown");
        // Here opened, started, rewarded and closed all follow at once with no playback, and
        // onRewardedVideoAdLeftApplication is never called.
        MobileAds.answer(() -> {
            if (destroyed || listener == null) {
                return;
            }
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoStarted();
            listener.onRewarded(new RewardItem());
            listener.onRewardedVideoAdClosed();
        });
    }

    /**
     * Here pause and resume only log, with no effect on an ad that is loading or showing.
     */
    public void pause(Context context) {
        Log.i(MobileAds.TAG, "rewarded video paused");
    }

    public void resume(Context context) {
        Log.i(MobileAds.TAG, "rewarded video resumed");
    }

    public void destroy(Context context) {
        Log.i(MobileAds.TAG, "rewarded video destroyed");
        destroyed = true;
        listener = null;
    }
}
