// Stand-in for the Facebook Audience Network SDK: the events of a rewarded video.
package com.facebook.ads;

/**
 * Extends no AdListener here, unlike the SDK.
 */
public interface RewardedVideoAdListener {
    void onAdLoaded(Ad ad);

    void onLoggingImpression(Ad ad);

    void onRewardedVideoClosed();

    void onError(Ad ad, AdError error);

    void onAdClicked(Ad ad);

    void onRewardedVideoCompleted();
}
