/*
 * Shows Unity Ads for one placement, with the SDK's static API holding the state. init reads the
 * game id from configuration, enables web content debugging and SDK debug mode only in debuggable
 * builds, registers this object as a listener and initializes the SDK if the device is supported.
 * Start and finish events for the placement are forwarded to the callback, every finish calls
 * initialize again, and errors schedule initialize again on the main-thread handler.
 */
package com.torbefen.crab.prawn.escalator.adapter.network;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.core.webview.WebView;
import com.torbefen.crab.StringTable;
import com.torbefen.crab.prawn.escalator.adapter.AdAdapter;
import com.torbefen.crab.prawn.escalator.adapter.AdCallback;
import com.torbefen.crab.prawn.escalator.adapter.AdManager;
import com.torbefen.crab.tap.Entry;

import java.util.Properties;

public class UnityAdapter extends AdAdapter implements IUnityAdsListener {
    /**
     * Static and set only by the first instance constructed; later instances reuse the same
     * values.
     */
    private static String interstitialPlacementId, placementId;
    private String gameId;
    /**
     * Main-looper handler for error retries; destroy clears all its pending work.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public UnityAdapter() {
        if (interstitialPlacementId == null) {
            interstitialPlacementId = StringTable.values[52];
            placementId = StringTable.values[71];
        }
    }

    @SuppressLint("NewApi")
    @Override
    public final void init(Entry entry, AdManager adManager, AdCallback callback, Properties properties) {
        super.init(entry, adManager, callback, properties);
        gameId = properties.getProperty(StringTable.values[72]);
        // Web content and SDK debugging are on only in a debuggable build.
        boolean debuggable = (entry.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // setWebContentsDebuggingEnabled needs KITKAT or later, hence this check and the NewApi
        // suppression.
        if (debuggable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        if (UnityAds.isSupported()) {
            UnityAds.setDebugMode(debuggable);
            UnityAds.addListener(this);
            initialize();
        }
    }

    private void initialize() {
        UnityAds.initialize(context, gameId);
    }

    @Override
    public final String getName() {
        return StringTable.values[73];
    }

    @Override
    public final boolean isReady() {
        // Both SDK initialization and the placement's readiness are required.
        return UnityAds.isInitialized() && UnityAds.isReady(placementId);
    }

    @Override
    public final boolean show() {
        if (isReady()) {
            UnityAds.show(context, placementId);
            return true;
        }
        return false;
    }

    @Override
    public final void pause() {
    }

    @Override
    public final void resume() {
    }

    @Override
    public final void destroy() {
        super.destroy();
        UnityAds.removeListener(this);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onUnityAdsReady(String placement) {
    }

    @Override
    public void onUnityAdsStart(String placement) {
        // Events for other placements are ignored.
        if (placement.equals(placementId) && callback != null) {
            callback.onAdDisplayed();
        }
    }

    @Override
    public void onUnityAdsFinish(String placement, UnityAds.FinishState result) {
        if (placement.equals(placementId)) {
            if (callback != null) {
                // Any state other than SKIPPED, including an error finish, counts as complete.
                if (result != UnityAds.FinishState.SKIPPED) {
                    callback.onAdFinished(true);
                } else {
                    callback.onAdFinished(false);
                }
            }
        }
        // Runs for every placement's finish, not only placementId's.
        initialize();
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        // After an error, initialize runs again in 10 seconds.
        handler.postDelayed(this::initialize, 10 * 1000L);
    }
}
