// Stand-in for the Unity Ads SDK: its web view, of which the app only switches debugging.
package com.unity3d.services.core.webview;

import android.util.Log;

public final class WebView {
    private WebView() {
    }

    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        Log.i("UnityAds", "web contents debugging " + enabled);
    }
}
