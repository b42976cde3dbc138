package com.torbefen.crab.prawn.escalator.ads.rewarded;

import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.error.VungleException;

/**
 * Load callback for VungleAdapter; it ignores successful loads and reacts only to errors.
 */
final class RetryLoadCallback implements LoadAdCallback
{
	// constructor
	RetryLoadCallback(VungleAdapter adapter)
	{
		this.adapter = adapter;
	}
	
	final VungleAdapter adapter;
	

	@Override
	public final void onAdLoad(String placementId)
	{
		// do nothing
	}

	@Override
	public final void onError(String placementId, Throwable throwable)
	{
		// not every error is a VungleException
		try
		{
			// error code 9: initialize the SDK again
			if (((VungleException)throwable).getExceptionCode() == 9)
			{
				// Re-init uses the adapter's stored appId and entry, so it only works after
				// initialize has run.
				adapter.initVungle();
			}
		}
		catch(ClassCastException ex)
		{
			// do nothing
		}
	}
}
