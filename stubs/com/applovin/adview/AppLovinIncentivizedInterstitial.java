// Stand-in for the AppLovin SDK: a rewarded interstitial that receives an ad when the SDK key is
// valid, and displays and hides it when shown.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;

public final class AppLovinIncentivizedInterstitial {
    private static final String TAG = "AppLovinSdk";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AppLovinAd preloaded;
    private AppLovinAd showing;
    private AppLovinAdDisplayListener displayListener;

    private AppLovinIncentivizedInterstitial() {
    }

    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial();
    }

    public void preload(AppLovinAdLoadListener listener) {
        preloaded = null;
        boolean fills = AppLovinSdk.hasValidKey();
        Log.i(TAG, fills ? "ad received" : "no ad received");
        handler.post(() -> {
            if (fills) {
                preloaded = new AppLovinAd() {
                };
                listener.adReceived(preloaded);
            } else {
                listener.failedToReceiveAd(-1);
            }
        });
    }

    public boolean isAdReadyToDisplay() {
        return preloaded != null;
    }

    public void show(AppLovinAd ad, Context context, Object rewardListener, Object videoPlaybackListener,
            AppLovinAdDisplayListener displayListener, Object clickListener) {
        if (ad == null || ad != preloaded) {
            return;
        }
        preloaded = null;
        showing = ad;
        this.displayListener = displayListener;
        Log.i(TAG, "ad shown");
        handler.post(() -> {
            if (displayListener != null) {
                displayListener.adDisplayed(ad);
            }
        });
        // Here the ad is hidden right after it is displayed, with no playback. The reward,
        // playback and click listeners are never called, though the SDK calls them.
        handler.post(this::dismiss);
    }

    public void dismiss() {
        AppLovinAd ad = showing;
        showing = null;
        if (ad != null && displayListener != null) {
            displayListener.adHidden(ad);
        }
    }
}
