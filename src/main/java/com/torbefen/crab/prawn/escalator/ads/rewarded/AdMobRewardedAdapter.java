/*
 * Loads and shows AdMob rewarded video and reports the outcome to the RewardListener. initialize
 * starts the SDK, registers this object as the ad listener and starts the first load. The loaded
 * flag is set by the load callback and gates show and isReady. When an ad closes without a reward,
 * an unrewarded finish is reported; the next ad then loads. A failed load schedules a retry 15
 * seconds later through the handler.
 */
package com.torbefen.crab.prawn.escalator.ads.rewarded;

import android.os.Handler;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.torbefen.crab.StringTable;
import com.torbefen.crab.prawn.escalator.ads.RewardListener;
import com.torbefen.crab.prawn.escalator.ads.VideoAdAdapter;
import com.torbefen.crab.tap.Entry;

import java.util.Properties;

public class AdMobRewardedAdapter extends VideoAdAdapter implements RewardedVideoAdListener
{
	// constructor
	public AdMobRewardedAdapter()
	{
	}
	
	private String adUnitId;
	RewardedVideoAd rewardedAd;
	private boolean loaded;
	private boolean rewarded;
	
	private Handler handler = null;
	private Runnable retryRunnable = new RetryLoadTask(this);
	private Runnable showRunnable = new ShowRewardTask(this);
	
	/**
	 * Both flags are reset, so a reward or ready state from the previous ad does not carry over;
	 * loaded stays false until onRewardedVideoAdLoaded.
	 */
	final void loadAd()
	{
		rewarded = false;
		loaded = false;
		
		AdRequest request = new AdRequest.Builder().build();
		rewardedAd.loadAd(adUnitId, request);
	}
	
	@Override
	public final void release()
	{
		// destroy needs entry, so it must run before super.release clears entry.
		rewardedAd.destroy(entry);
		
		super.release();
		
		rewardedAd = null;
		
		handler = null;
		
		adUnitId = null;
		
		showRunnable = null;	
		retryRunnable = null;
	}
	
	@Override
	public final void resume()
	{
		rewardedAd.resume(entry);
	}
	
	@Override
	public final String getName()
	{
		return StringTable.strings[67];
	}
	
	@Override
	public final void initialize(Entry entry, RewardListener listener, Properties settings)
	{
		// call super
		super.initialize(entry, listener, settings);
		
		// get ad settings
		String appId = settings.getProperty(StringTable.strings[65]);
		adUnitId = settings.getProperty(StringTable.strings[66]);		
		
		MobileAds.initialize(entry, appId);
		
		// create rewarded video ad
		rewardedAd = MobileAds.getRewardedVideoAdInstance(entry);
		rewardedAd.setRewardedVideoAdListener(this);	
		
		handler = new Handler();
		
		loadAd();
	}

	@Override
	public final boolean show()
	{
		if (loaded)
		{
			// show returns true as soon as showRunnable is posted to the UI thread, not when the
			// ad actually plays.
			entry.runOnUiThread(showRunnable);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public final boolean isReady()
	{
		return loaded;
	}
	
	@Override
	public final void pause()
	{
		rewardedAd.pause(entry);
	}
	
	// RewardedVideoAdListener callback methods
	@Override
	public void onRewardedVideoAdLoaded()
	{
		loaded = true;
	}
	
	@Override
	public void onRewardedVideoAdOpened()
	{
		
	}
	
	@Override
	public void onRewardedVideoStarted()
	{
		if (listener != null)
		{
			listener.onVideoStarted();
		}
	}
	
	@Override
	public void onRewarded(RewardItem reward)
	{
		if (listener != null)
		{
			listener.onVideoFinished(true);
			// rewarded is set only when a listener received the reward; that suppresses the false
			// report in onRewardedVideoAdClosed, so a rewarded view yields onVideoFinished(true)
			// once and nothing on close.
			rewarded = true;
		}		
	}
	
	@Override
	public void onRewardedVideoAdClosed()
	{
		// Closing without a reward reports onVideoFinished(false) once for that ad.
		if (!rewarded && listener != null)
		{
			listener.onVideoFinished(false);
		}
		
		// Reloading clears loaded first, so show returns false until the next ad arrives.
		loadAd();
	}
	
	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode)
	{
		// 15000 ms is a 15 second delay; each failed load posts one more retryRunnable.
		handler.postDelayed(retryRunnable, 15000L);
	}
	
	@Override
	public void onRewardedVideoAdLeftApplication()
	{
		
	}
}
