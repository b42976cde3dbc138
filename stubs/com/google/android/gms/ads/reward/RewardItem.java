// Stand-in for the Google Mobile Ads SDK: the reward of a watched video.
package com.google.android.gms.ads.reward;

/**
 * Has no getType or getAmount, unlike the SDK.
 */
public final class RewardItem {
    RewardItem() {
    }
}
