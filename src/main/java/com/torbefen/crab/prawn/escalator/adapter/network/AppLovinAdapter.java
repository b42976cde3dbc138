/*
 * Serves AppLovin incentivized interstitials: on JELLY_BEAN or later, init initializes the SDK,
 * creates one interstitial and preloads it. The load listener stores the received ad in loadedAd,
 * the display listener reports display and completion and starts the next preload, and load
 * failures retry through the main-thread handler.
 */
package com.torbefen.crab.prawn.escalator.adapter.network;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;
import com.torbefen.crab.StringTable;
import com.torbefen.crab.prawn.escalator.adapter.AdAdapter;
import com.torbefen.crab.prawn.escalator.adapter.AdCallback;
import com.torbefen.crab.prawn.escalator.adapter.AdManager;
import com.torbefen.crab.tap.Entry;

import java.util.Properties;

public class AppLovinAdapter extends AdAdapter {
    /**
     * Set by the load listener; null means no ad is available, and loadAd clears it before each
     * preload.
     */
    AppLovinAd loadedAd;
    /**
     * Main-looper handler that the load listener uses for delayed retries.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    private AppLovinIncentivizedInterstitial interstitial;
    private AppLovinAdDisplayListener displayListener = new AppLovinDisplayListener(this);
    private AppLovinAdLoadListener loadListener = new AppLovinLoadListener(this);

    public AppLovinAdapter() {
    }

    @Override
    public final void init(Entry entry, AdManager adManager, AdCallback callback, Properties properties) {
        super.init(entry, adManager, callback, properties);
        // On older platforms interstitial stays null, so isReady and show report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            AppLovinSdk.initializeSdk(entry);
            interstitial = AppLovinIncentivizedInterstitial.create(entry);
            loadAd();
        }
    }

    public final void loadAd() {
        loadedAd = null;
        // Requires init to have created interstitial.
        interstitial.preload(loadListener);
    }

    @Override
    public final String getName() {
        return StringTable.values[68];
    }

    @Override
    public final boolean isReady() {
        // All three must hold: a created interstitial, a received ad, and the SDK reporting it
        // displayable.
        return interstitial != null && loadedAd != null && interstitial.isAdReadyToDisplay();
    }

    @Override
    public final boolean show() {
        if (isReady()) {
            // Unlike the AdMob and Facebook adapters, the show call runs on the calling thread.
            interstitial.show(loadedAd, context, null, null, displayListener, null);
            return true;
        }
        return false;
    }

    @Override
    public final void pause() { }

    @Override
    public final void resume() { }

    @Override
    public final void destroy() {
        super.destroy();
        // Cancels retries posted by the load listener.
        handler.removeCallbacksAndMessages(null);
        loadedAd = null;
        if (interstitial != null) {
            interstitial.dismiss();
        }
        interstitial = null;
        loadListener = null;
        displayListener = null;
    }
}
