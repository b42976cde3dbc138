// Stand-in for the Google Mobile Ads SDK: takes the app id and hands out rewarded video ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.util.regex.Pattern;

public final class MobileAds {
    public static final String TAG = "MobileAds";
    public static final int ERROR_CODE_NO_FILL = 3;
    private static final Pattern APP_ID = Pattern.compile("ca-app-pub-\\d{16}~\\d{10}");
    private static final Pattern UNIT_ID = Pattern.compile("ca-app-pub-\\d{16}/\\d{10}");

    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
        Log.i(TAG, "initialize " + appId + (appId != null && APP_ID.matcher(appId).matches() ? "" : ": ill-formed app id"));
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // Returns a new ad on every call, while the SDK hands out one shared instance.
        return new RewardedVideoAd();
    }

    /** Whether an ad unit id has the form that loads: ca-app-pub-&lt;16 digits&gt;/&lt;10 digits&gt;. */
    public static boolean isWellFormedUnit(String unitId) {
        return unitId != null && UNIT_ID.matcher(unitId).matches();
    }

    /** The SDK answers on the main thread, after the call that asked. */
    public static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
