/*
 * A listener for the AdMob banner that only holds its adapter and answers no ad event.
 */
package com.torbefen.crab.prawn.display.ads;

import com.google.android.gms.ads.AdListener;

/**
 * The banner's listener: the banner view loads and refreshes by itself, so its events need no
 * answer from the adapter.
 */
final class BannerListener extends AdListener
{
	// constructor
	BannerListener(AdMobBannerAdapter adapter)
	{
		this.adapter = adapter;
	}
	
	final AdMobBannerAdapter adapter;
}
