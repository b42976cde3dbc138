// Stand-in for the Facebook Audience Network SDK: a rewarded video for one placement, which loads
// when the placement id is well-formed (<digits>_<digits>) and, when shown, logs its impression,
// completes and closes. A shown or destroyed ad is invalidated.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class RewardedVideoAd implements Ad {
    private static final String TAG = "AudienceNetwork";
    private final String placementId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;
    private boolean invalidated;

    public RewardedVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        // Here fill depends only on the id's form; the real SDK asks its servers.
        boolean fills = placementId != null && placementId.matches("\\d+_\\d+");
        Log.i(TAG, "rewarded video " + placementId + (fills ? " loaded" : " failed to load"));
        handler.post(() -> {
            if (invalidated || listener == null) {
                return;
            }
            loaded = fills;
            if (fills) {
                listener.onAdLoaded(this);
            } else {
                listener.onError(this, new AdError(1001, "No fill"));
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return invalidated;
    }

    public boolean show() {
        if (!loaded || invalidated) {
            return false;
        }
        invalidated = true;
        Log.i(TAG, "rewarded video " + placementId + " shown");
        // Here the impression, completion and close all follow at once with no playback, and
        // onAdClicked is never called.
        handler.post(() -> {
            if (listener != null) {
                listener.onLoggingImpression(this);
                listener.onRewardedVideoCompleted();
                listener.onRewardedVideoClosed();
            }
        });
        return true;
    }

    public void destroy() {
        invalidated = true;
        listener = null;
    }
}
