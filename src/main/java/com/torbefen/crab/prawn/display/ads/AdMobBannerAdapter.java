/*
 * Wraps the Google Mobile Ads SDK for the mediator. initialize builds a smart banner and an
 * interstitial from unit ids in the settings, skips either one when its id is missing or equals
 * the blank string, and starts loading the interstitial at once. attach only does work after
 * initialize has built a banner: it loads the banner and adds it to the mediator's container. show
 * plays the interstitial once it has loaded, and release detaches and destroys the banner and
 * drops the listeners.
 */
package com.torbefen.crab.prawn.display.ads;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.torbefen.crab.StringTable;
import com.torbefen.crab.prawn.way.AdMediator;
import com.torbefen.crab.prawn.way.AdapterBase;
import com.torbefen.crab.tap.Entry;

import java.util.Properties;

public class AdMobBannerAdapter extends AdapterBase
{
	// constructor
	public AdMobBannerAdapter()
	{
	}
	
	// banner
	private Entry entry;
	private AdView bannerView;
	private AdListener bannerListener;
	
	// interstitial
	Handler handler = null;
	InterstitialAd interstitialAd = null;
	private AdListener interstitialListener;	
	
	Runnable loadRunnable = new LoadRunnable(this);
	
	// listeners
	{
		// The instance initializer runs before the constructor body, so both listeners exist by
		// the time initialize hands them to setAdListener.
		bannerListener = new BannerListener(this);
		
		interstitialListener = new InterstitialListener(this);
	}
	
	// AdapterBase methods
	@Override
	public final void attach(AdMediator mediator, ViewGroup container)
	{
		super.attach(mediator, container);
		
		// Both blocks check for the same banner; a banner is built only when a usable banner unit
		// id was configured.
		if (bannerView != null)
		{
			AdRequest request = new AdRequest.Builder().build();				
			bannerView.loadAd(request);
		}		
		
		if (bannerView != null)
		{
			// AdMediator.attachContainer sets the container to GONE before attaching adapters, so
			// the container stays hidden unless this adapter has a banner to show.
			container.setVisibility(View.VISIBLE);
			container.addView(bannerView);
		}
	}
	
	@Override
	public final void initialize(Entry entry, Properties settings)
	{
		this.entry = entry;
		
		handler = new Handler();
		
		// A configured but blank unit id is treated like a missing one, so no ad object is created
		// for it.
		String blank = StringTable.strings[5];		
		String bannerUnitId = settings.getProperty(StringTable.strings[42]);		
		String interstitialUnitId = settings.getProperty(StringTable.strings[43]);

		
		// skip building blank ads
		if (bannerUnitId != null && !bannerUnitId.equals(blank))
		{
			bannerView = new AdView(this.entry);
			bannerView.setAdSize(AdSize.SMART_BANNER);
			bannerView.setAdUnitId(bannerUnitId);
			bannerView.setAdListener(bannerListener);
		}
		
		// skip building blank ads
		if (interstitialUnitId != null && !interstitialUnitId.equals(blank))
		{
			interstitialAd = new InterstitialAd(entry);
			interstitialAd.setAdUnitId(interstitialUnitId);
			interstitialAd.setAdListener(interstitialListener);
		
			AdRequest request = new AdRequest.Builder().build();
			interstitialAd.loadAd(request);
		}
	}

	@Override
	public final boolean show()
	{		
		try
		{
			// Returning false when nothing has loaded lets AdMediator.showAd go on to the next
			// adapter.
			if (interstitialAd != null && interstitialAd.isLoaded())
			{
				interstitialAd.show();
			
				return true;
			}
		}
		catch (Exception e)
		{
			// An SDK error is printed and reported as false, so the mediator can still try another
			// adapter.
			e.printStackTrace();
		}
		
		return false;
	}
	
	@Override
	public final void release()
	{
		// The banner leaves its container and stops before it is dropped.
		if (bannerView != null)
		{
			if (bannerView.getParent() instanceof ViewGroup)
			{
				((ViewGroup) bannerView.getParent()).removeView(bannerView);
			}
			// The banner is removed from whatever parent holds it before it is destroyed.
			bannerView.destroy();
		}
		bannerView = null;
		handler = null;
		
		bannerListener = null;
		
		interstitialAd = null;
		interstitialListener = null;
		
		loadRunnable = null;
	}
	
	@Override
	public final String getName()
	{
		return StringTable.strings[45];
	}
	
	@Override
	public final String getCategory()
	{
		// AdMediator.showAd matches a placement against this category, as well as against getName.
		return category;
	}
}
