/*
 * Shows a Unity Ads interstitial for a placement id taken from the string table. It reads no
 * settings and only keeps the Entry to pass to UnityAds.show; release has nothing to free.
 */
package com.torbefen.crab.prawn.display.ads;

import com.unity3d.ads.UnityAds;
import com.torbefen.crab.StringTable;
import com.torbefen.crab.prawn.way.AdapterBase;
import com.torbefen.crab.tap.Entry;

import java.util.Properties;

public class UnityInterstitialAdapter extends AdapterBase
{
	// constructor
	public UnityInterstitialAdapter()
	{
		// placementId is static, so the first instance sets it and every later instance reuses it.
		if (placementId == null)
		{
			placementId = StringTable.strings[52];
		}
	}
	
	private Entry entry;
	private static String placementId;
	
	// AdapterBase methods
	@Override
	public final void release()
	{
	}
	
	@Override
	public final void initialize(Entry entry, Properties settings)
	{
		this.entry = entry;
	}

	@Override
	public final boolean show()
	{		
		try
		{
			// The SDK must report itself initialized and the placement ready; otherwise false is
			// returned so the mediator tries another adapter.
			if (UnityAds.isInitialized() && UnityAds.isReady(placementId))
			{
				UnityAds.show(entry, placementId);
			
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	@Override
	public final String getName()
	{
		return StringTable.strings[53];
	}
	
	@Override
	public final String getCategory()
	{
		// In AdMediator.showAd, a placement equal to defaultCategory matches every adapter.
		return defaultCategory;
	}
}
