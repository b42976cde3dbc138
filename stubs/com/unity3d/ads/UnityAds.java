// Stand-in for the Unity Ads SDK: initialize with a well-formed game id (digits) fills the
// placements (ids of letters, digits and _); a show uses the fill up, starts and finishes the
// placement, and the next show needs a new initialize. An ill-formed game id fails. Events go to
// every added listener on the main thread.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UnityAds {
    private static final String TAG = "UnityAds";
    private static final List<IUnityAdsListener> listeners = new CopyOnWriteArrayList<>();
    private static boolean initialized;
    private static boolean filled;

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { INVALID_ARGUMENT }

    private UnityAds() {
    }

    public static boolean isSupported() {
        // Always true here, whatever the device.
        return true;
    }

    public static void setDebugMode(boolean debugMode) {
        Log.i(TAG, "debug mode " + debugMode);
    }

    public static void addListener(IUnityAdsListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(IUnityAdsListener listener) {
        listeners.remove(listener);
    }

    public static void initialize(Activity activity, String gameId) {
        if (gameId == null || !gameId.matches("\\d+")) {
            initialized = false;
            filled = false;
            Log.i(TAG, "initialize failed: ill-formed game id " + gameId);
            new Handler(Looper.getMainLooper()).post(() -> {
                for (IUnityAdsListener listener : listeners) {
                    listener.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "game id " + gameId);
                }
            });
            return;
        }
        initialized = true;
        filled = true;
        Log.i(TAG, "initialized " + gameId);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isReady(String placementId) {
        return initialized && filled && placementId != null && placementId.matches("\\w+");
    }

    public static void show(Activity activity, String placementId) {
        if (!isReady(placementId)) {
            return;
        }
        // Here one fill serves one show, so the next show needs another initialize; the real SDK
        // loads the next ad by itself.
        filled = false;
        Log.i(TAG, "show " + placementId);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (IUnityAdsListener listener : listeners) {
                listener.onUnityAdsStart(placementId);
            }
            for (IUnityAdsListener listener : listeners) {
                // Every show finishes COMPLETED here; SKIPPED and ERROR are never sent.
                listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            }
        });
    }
}
