/*
 * Serves rewarded video ads from the Google Mobile Ads SDK across a list of ad unit ids taken from
 * configuration. init initializes the SDK and starts the first load only when both the app id and
 * unit id properties are present and differ from the unset marker. Loading tries the units in
 * order: a failure moves to the next unit at once, and after the last unit the index wraps to
 * zero, failCount rises and a retry is posted after five seconds. Showing and reloading run on the
 * UI thread through the two reusable tasks, and the listener callbacks drive the loaded and
 * rewarded flags.
 */
package com.torbefen.crab.prawn.escalator.adapter.network;

import android.os.Handler;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.torbefen.crab.StringTable;
import com.torbefen.crab.prawn.escalator.adapter.AdAdapter;
import com.torbefen.crab.prawn.escalator.adapter.AdCallback;
import com.torbefen.crab.prawn.escalator.adapter.AdManager;
import com.torbefen.crab.tap.Entry;

import java.util.Properties;

public class AdMobAdapter extends AdAdapter implements RewardedVideoAdListener {
    /**
     * Index into adUnitIds of the unit being loaded; reset to zero after each close and after a
     * full failed pass.
     */
    private int unitIndex = 0;
    private Runnable loadTask;
    private Runnable showTask;
    private Handler handler = null;
    RewardedVideoAd rewardedAd;
    /**
     * loaded gates isReady and show; loadAd clears both flags before each request.
     */
    private boolean loaded, rewarded;
    private String[] adUnitIds;

    public AdMobAdapter() {
        loadTask = new LoadAdMobTask(this);
        showTask = new ShowAdMobTask(this);
    }

    @Override
    public final void init(Entry entry, AdManager adManager, AdCallback callback, Properties properties) {
        super.init(entry, adManager, callback, properties);
        // A property equal to this marker is treated the same as a missing one.
        String unset = StringTable.values[5];
        String appId = properties.getProperty(StringTable.values[65]);
        String unitIds = properties.getProperty(StringTable.values[66]);
        if (appId != null && !appId.equals(unset)) {
            MobileAds.initialize(entry, appId);
            if (unitIds != null && !unitIds.equals(unset)) {
                handler = new Handler();
                // Unit ids are separated by '#'; with "a#b" the first load uses a, and a failure
                // moves on to b.
                adUnitIds = unitIds.split("#");
                rewardedAd = MobileAds.getRewardedVideoAdInstance(entry);
                rewardedAd.setRewardedVideoAdListener(this);
                loadAd();
            }
        }
    }

    public final void loadAd() {
        try {
            rewarded = false;
            loaded = false;
            // Clearing the flags first keeps isReady false until the SDK reports this load;
            // exceptions are caught and printed rather than thrown to the caller.
            rewardedAd.loadAd(adUnitIds[unitIndex], new AdRequest.Builder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final String getName() {
        return StringTable.values[67];
    }

    @Override
    public final boolean isReady() {
        return loaded;
    }

    @Override
    public final boolean show() {
        // Returns true once the show is queued on the UI thread, before the SDK has displayed
        // anything.
        if (loaded) {
            context.runOnUiThread(showTask);
            return true;
        }
        return false;
    }

    @Override
    public final void pause() {
        if (rewardedAd != null) {
            rewardedAd.pause(context);
        }
    }

    @Override
    public final void resume() {
        if (rewardedAd != null) {
            rewardedAd.resume(context);
        }
    }

    @Override
    public final void destroy() {
        // The SDK ad is destroyed while context is still set, because super.destroy clears it.
        if (rewardedAd != null) {
            rewardedAd.destroy(context);
        }
        super.destroy();
        rewardedAd = null;
        if (handler != null) {
            // Removes a pending delayed retry so it cannot reload after the adapter is torn down.
            handler.removeCallbacks(loadTask);
        }
        handler = null;
        loadTask = null;
        showTask = null;
        adUnitIds = null;
    }

    @Override
    public final void onRewarded(RewardItem rewardItem) {
        if (callback != null) {
            callback.onAdFinished(true);
            // Marks the reward so onRewardedVideoAdClosed does not also report an unfinished ad.
            rewarded = true;
        }
    }

    @Override
    public final void onRewardedVideoAdLeftApplication() { }

    @Override
    public final void onRewardedVideoAdLoaded() {
        // A successful load resets the failed-pass count.
        failCount = 0;
        loaded = true;
    }

    @Override
    public final void onRewardedVideoAdOpened() { }

    /**
     * Display is reported when playback starts, not when the ad opens.
     */
    @Override
    public final void onRewardedVideoStarted() {
        if (callback != null) {
            callback.onAdDisplayed();
        }
    }

    @Override
    public final void onRewardedVideoAdClosed() {
        // Without a reward the ad is reported as not finished; after closing, loading restarts
        // from the first unit.
        if (!rewarded && this.callback != null) {
            callback.onAdFinished(false);
        }
        unitIndex = 0;
        if (context != null && loadTask != null) {
            context.runOnUiThread(loadTask);
        }
    }

    @Override
    public final void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Example with three units: failures on units 0 and 1 move to units 1 and 2 immediately; a
        // failure on unit 2 resets to 0, raises failCount and retries after 5000 ms. failCount
        // does not limit retries in this adapter.
        if (adUnitIds != null && adUnitIds.length > 0) {
            if (unitIndex < adUnitIds.length - 1) {
                unitIndex ++;
                if (context != null && loadTask != null) {
                    context.runOnUiThread(loadTask);
                }
            } else {
                unitIndex = 0;
                failCount ++;
                if (handler != null && loadTask != null) {
                    handler.postDelayed(loadTask, 5 * 1000L);
                }
            }
        }
    }
}
