/*
 * Serves rewarded video ads from the Facebook Audience Network SDK across a '#'-separated list of
 * placement ids from configuration. Each load destroys the previous RewardedVideoAd and builds a
 * new one for the current id with this adapter as listener. A load error moves to the next id at
 * once; after the last id the index wraps, failCount rises and a retry follows ten seconds later,
 * and once three full passes have failed, errors start no further loads. Closing an ad restarts
 * loading from the first id, and showing runs on the UI thread.
 */
package com.torbefen.crab.prawn.escalator.adapter.network;

import android.os.Handler;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.torbefen.crab.StringTable;
import com.torbefen.crab.prawn.escalator.adapter.AdAdapter;
import com.torbefen.crab.prawn.escalator.adapter.AdCallback;
import com.torbefen.crab.prawn.escalator.adapter.AdManager;
import com.torbefen.crab.tap.Entry;

import java.util.Properties;

public class FacebookAdapter extends AdAdapter implements RewardedVideoAdListener {
    /**
     * Index of the placement id being loaded.
     */
    private int unitIndex = 0;
    private Handler handler = null;
    private Runnable retryTask;
    private Runnable showTask;
    private String[] adUnitIds = null;
    RewardedVideoAd rewardedVideoAd = null;

    public FacebookAdapter() {
        retryTask = new LoadFacebookAdTask(this);
        showTask = new ShowFacebookAdTask(this);
    }

    @Override
    public final void init(Entry entry, AdManager adManager, AdCallback callback, Properties properties) {
        super.init(entry, adManager, callback, properties);
        String unitIds = properties.getProperty(StringTable.values[69]);
        String unset = StringTable.values[5];
        // Without the property, or with the unset marker, no ad is ever loaded and isReady stays
        // false.
        if (unitIds != null && !unitIds.equals(unset)) {
            handler = new Handler();
            adUnitIds = unitIds.split("#");
            loadAd();
        }
    }

    public final void loadAd() {
        try {
            if (rewardedVideoAd != null) {
                // The previous ad object is destroyed before its replacement is created, so only
                // one exists at a time.
                rewardedVideoAd.destroy();
                rewardedVideoAd = null;
            }
            rewardedVideoAd = new RewardedVideoAd(context, adUnitIds[unitIndex]);
            rewardedVideoAd.setAdListener(this);
            rewardedVideoAd.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final String getName() {
        return StringTable.values[70];
    }

    @Override
    public final boolean isReady() {
        // An invalidated ad counts as not ready even if it loaded.
        return rewardedVideoAd != null && rewardedVideoAd.isAdLoaded() && !rewardedVideoAd.isAdInvalidated();
    }

    @Override
    public final boolean show() {
        if (isReady()) {
            // Returns true once the show is queued, before it happens.
            context.runOnUiThread(showTask);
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
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy();
            rewardedVideoAd = null;
        }
        if (handler != null) {
            // Drops a pending delayed retry; handler is null when init skipped loading.
            handler.removeCallbacks(retryTask);
        }
        retryTask = null;
        showTask = null;
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Readiness is read from rewardedVideoAd in isReady; this callback only resets the failure
        // count.
        failCount = 0;
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        // Display is reported at the impression event.
        if (callback != null) {
            callback.onAdDisplayed();
        }
    }

    @Override
    public void onRewardedVideoClosed() {
        // Closing reports no finish; completion is reported only by onRewardedVideoCompleted.
        unitIndex = 0;
        if (context != null) {
            context.runOnUiThread(retryTask);
        }
    }

    @Override
    public void onError(Ad ad, AdError error) {
        // Example with two ids and failCount 2: an error on id 0 loads id 1 at once; an error on
        // id 1 resets to 0, makes failCount 3 and retries in 10 s, and if that load fails too the
        // condition is false and loading stops.
        if (failCount < 3 && adUnitIds != null && adUnitIds.length > 0) {
            if (unitIndex < adUnitIds.length - 1) {
                unitIndex++;
                if (context != null && retryTask != null) {
                    context.runOnUiThread(retryTask);
                }
            } else {
                unitIndex = 0;
                failCount++;
                if (handler != null && retryTask != null) {
                    handler.postDelayed(retryTask, 10 * 1000L);
                }
            }
        }
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onRewardedVideoCompleted() {
        if (callback != null) {
            callback.onAdFinished(true);
        }
    }
}
