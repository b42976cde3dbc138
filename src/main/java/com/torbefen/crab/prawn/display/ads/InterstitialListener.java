/*
 * Keeps the banner adapter's interstitial loading: after a close it posts the adapter's
 * LoadRunnable at once, and after a failed load 5 s later. When the adapter has no handler or
 * runnable left, nothing is posted and the cycle ends.
 */
package com.torbefen.crab.prawn.display.ads;

import com.google.android.gms.ads.AdListener;

final class InterstitialListener extends AdListener
{
	// constructor
	InterstitialListener(AdMobBannerAdapter adapter)
	{
		this.adapter = adapter;
	}
	
	final AdMobBannerAdapter adapter;
	
	@Override
	public final void onAdClosed()
	{
		// the next interstitial loads as soon as this one is closed
		if (adapter.handler != null && adapter.loadRunnable != null)
		{
			adapter.handler.post(adapter.loadRunnable);
		}
	}
	
	@Override
	public final void onAdFailedToLoad(int errorCode)
	{
		// a failed load is tried again after 5 s
		if (adapter.handler != null && adapter.loadRunnable != null)
		{
			adapter.handler.postDelayed(adapter.loadRunnable, 5000L);
		}
	}
}
