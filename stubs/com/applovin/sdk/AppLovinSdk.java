// Stand-in for the AppLovin SDK: reads the SDK key from the manifest's meta-data
// applovin.sdk.key; ads are received only with a well-formed key (86 letters, digits, - or _).
package com.applovin.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public final class AppLovinSdk {
    private static String sdkKey;

    private AppLovinSdk() {
    }

    /**
     * Here the key is read at once and only logged; the real SDK's initialization also talks to
     * its servers.
     */
    public static void initializeSdk(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            sdkKey = info.metaData == null ? null : info.metaData.getString("applovin.sdk.key");
        } catch (PackageManager.NameNotFoundException e) {
            sdkKey = null;
        }
        Log.i("AppLovinSdk", "initialized" + (hasValidKey() ? "" : ": no valid applovin.sdk.key"));
    }

    /** Whether the key read at initialization lets ads be received. */
    public static boolean hasValidKey() {
        return sdkKey != null && sdkKey.matches("[A-Za-z0-9_-]{86}");
    }
}
