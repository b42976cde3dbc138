/*
 * Posted by InterstitialListener to request a fresh interstitial for the banner adapter with a new
 * default AdRequest.
 */
package com.torbefen.crab.prawn.display.ads;

import com.google.android.gms.ads.AdRequest;

final class LoadRunnable implements Runnable
{
	// constructor
	LoadRunnable(AdMobBannerAdapter adapter)
	{
		this.adapter = adapter;
	}
	
	final AdMobBannerAdapter adapter;
	
	@Override
	public final void run()
	{
		// Loads the interstitial again; nothing is left to load after release.
		if (adapter.interstitialAd != null)
		{
			adapter.interstitialAd.loadAd(new AdRequest.Builder().build());
		}
	}
}
