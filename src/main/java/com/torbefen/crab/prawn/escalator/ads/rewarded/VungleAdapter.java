/*
 * Wraps the Vungle SDK for rewarded video. On API level 24, initialize and release do nothing and
 * isReady reports not ready. initialize reads the app and placement ids and starts SDK init.
 * RetryLoadCallback calls initVungle again when a load fails with exception code 9. show plays an
 * ad only when the SDK says the placement can play, and reports through PlayAdListener.
 */
package com.torbefen.crab.prawn.escalator.ads.rewarded;

import android.os.Build;
import android.os.Handler;
import android.view.View;

import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.torbefen.crab.StringTable;
import com.torbefen.crab.prawn.escalator.ads.RewardListener;
import com.torbefen.crab.prawn.escalator.ads.VideoAdAdapter;
import com.torbefen.crab.tap.Entry;

import java.util.Properties;

public class VungleAdapter extends VideoAdAdapter
{
	/**
	 * Returns false only on Build.VERSION_CODES.N, API level 24.
	 */
	private static boolean isSupportedDevice()
	{
		// skip SDK 24
		return Build.VERSION.SDK_INT != Build.VERSION_CODES.N;
	}
	
	// constructor
	public VungleAdapter()
	{
	}
	
	private String appId = null;
	String placementId = null;
	Handler handler;
	
	LoadAdCallback loadCallback = new RetryLoadCallback(this);	
	private PlayAdCallback playCallback = new PlayAdListener(this);
	
	
	final void initVungle()
	{
		// Needs appId and entry to be set already, so it only works after super.initialize and the
		// settings read in initialize.
		Vungle.init(appId, entry.getApplicationContext(), new InitCallback(this));
	}
	
	// hide the system bars of the entry window
	static void hideSystemUi(VungleAdapter adapter)
	{
		try
		{
			View decorView = adapter.entry.getWindow().getDecorView();
			// API levels strictly between HONEYCOMB and KITKAT get one flag value, KITKAT and
			// later get another, and HONEYCOMB and earlier are left untouched.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			{
				decorView.setSystemUiVisibility(8);
			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				decorView.setSystemUiVisibility(4102);
			}
		}
		catch (Exception e)
		{
			// Any failure to reach the window is printed and swallowed, so the caller carries on.
			e.printStackTrace();
		}
	}
	
	@Override
	public final void release()
	{
		// On API level 24 initialize set nothing, so there is nothing to clear.
		if (isSupportedDevice())
		{
			super.release();
			
			handler = null;
			
			placementId = null;
			loadCallback = null;
			playCallback = null;
		}
	}
	
	@Override
	public final void resume()
	{
		if (isSupportedDevice())
		{
			
		}
	}
	
	@Override
	public final String getName()
	{
		return StringTable.strings[76];
	}
	
	@Override
	public final void initialize(Entry entry, RewardListener listener, Properties settings)
	{
		if (isSupportedDevice())
		{		
			// call super method
			super.initialize(entry, listener, settings);
			
			// read ad settings
			appId = settings.getProperty(StringTable.strings[74]);
			placementId = settings.getProperty(StringTable.strings[75]);
			
			// initVungle runs after appId and entry are set just above; the Handler is created
			// afterwards.
			initVungle();
			handler = new Handler();
		}
	}

	@Override
	public final boolean show()
	{
		if (isReady())
		{
			// Passes no play configuration; playback events go to playCallback.
			Vungle.playAd(placementId, null, playCallback);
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
		// The device check comes first, so Vungle is never queried on API level 24, where
		// initialize never started it.
		return isSupportedDevice() && Vungle.canPlayAd(placementId);
	}
	
	@Override
	public final void pause()
	{
	}
}
