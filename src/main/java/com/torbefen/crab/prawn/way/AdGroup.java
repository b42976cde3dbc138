/*
 * Parses a group's JSON once, in the constructor, and serves it to AdMediator: isActive and the
 * adapter order, which it also offers as WayInfo. showDefault is the fallback when no adapter
 * shows: the interstitial from "unit" if it has loaded, otherwise a dialog built from "message",
 * "button" and "url". The group is its interstitial's own AdListener, so a failed load posts a
 * retry 5 s later and a close loads again with the request kept in pendingRequest. release cancels
 * a queued retry and clears the ad, the request and the order.
 */
package com.torbefen.crab.prawn.way;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.torbefen.crab.tap.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group of ad settings from JSON: whether it is active, the order in which its adapters are
 * tried, and its own default: an AdMob interstitial ("unit") when one has loaded, else a house
 * dialog with a "message", a "button" that opens a "url", and a confirm button.
 */
public final class AdGroup extends AdListener implements WayInfo
{
	// constructor
	public AdGroup(AdMediator mediator, Entry entry, String json) throws JSONException
	{
		host = entry;
		
		JSONObject settings = new JSONObject(json);
		// A missing "active" key counts as active.
		active = settings.optBoolean("active", true);
		
		// Without "order" the field stays null, while "[]" gives an array of length 0; the two are
		// kept apart.
		JSONArray names = settings.optJSONArray("order");
		if (names != null)
		{
			order = new String[names.length()];
			for (int i = 0; i < order.length; ++i)
			{
				order[i] = names.getString(i);
			}
		}
		
		// optString with a null fallback leaves absent keys null, which showDefault and
		// handleClick test for.
		message = settings.optString("message", null);
		button = settings.optString("button", null);
		url = settings.optString("url", null);
		
		String unitId = settings.optString("unit", null);
		if (unitId != null)
		{
			defaultAd = new InterstitialAd(entry);
			defaultAd.setAdUnitId(unitId);
			defaultAd.setAdListener(this);
			// The listener is set before this first load, so a failure of this very load already
			// schedules a retry.
			reload(this, new AdRequest.Builder().build());
		}
	}
	
	final Entry host;
	private final boolean active;
	private String[] order;
	private final String message;
	private final String button;
	private final String url;
	
	private InterstitialAd defaultAd;
	AdRequest pendingRequest;
	/**
	 * Field initializers run before the constructor body, and new Handler() takes the Looper of
	 * the constructing thread, so the group is built on a Looper thread and its retries run there.
	 */
	private Handler handler = new Handler();
	
	/**
	 * These helpers hold this group; the dialog's link button and OK button report through them.
	 */
	private View.OnClickListener buttonListener = new ButtonClickListener(this);
	private DialogInterface.OnClickListener dialogListener = new DialogClickListener(this);
	private Runnable retryRunnable = new RetryRunnable(this);
	
	/**
	 * Loads the default ad with this request, which the group holds for its retries.
	 */
	static void reload(AdGroup group, AdRequest request)
	{
		// Stored even when there is no ad, so a later onAdClosed reloads with this request.
		group.pendingRequest = request;
		if (group.defaultAd != null)
		{
			group.defaultAd.loadAd(request);
		}
	}
	
	public final boolean isActive()
	{
		return active;
	}
	
	/**
	 * The adapter names in the order they are tried; null when the JSON gives none.
	 */
	public final String[] getAdapterOrder()
	{
		return order;
	}
	
	// WayInfo method
	@Override
	public final String[] getAdapterNames()
	{
		return getAdapterOrder();
	}
	
	public final void showDefault()
	{
		// An interstitial that has not loaded yet falls through to the dialog; with no message
		// either, nothing is shown.
		if (defaultAd != null && defaultAd.isLoaded())
		{
			defaultAd.show();
		}
		else if (message != null)
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(host).setMessage(message)
					.setPositiveButton(android.R.string.ok, dialogListener);
			if (button != null)
			{
				// The link button becomes the dialog's whole custom view; without "button" the
				// dialog has only its message and the OK button.
				Button link = new Button(host);
				link.setText(button);
				link.setOnClickListener(buttonListener);
				dialog.setView(link);
			}
			dialog.show();
		}
	}
	
	/**
	 * Opens the house ad's link.
	 */
	final void handleClick()
	{
		// Without "url" a click opens nothing.
		if (url != null)
		{
			host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}
	
	public final void resume()
	{
		// a fresh request, which a retry still pending takes up too
		reload(this, new AdRequest.Builder().build());
	}
	
	public final void release()
	{
		// Drops a retry still waiting in the queue; once the fields are cleared, reload and
		// onAdClosed find no ad and load nothing.
		handler.removeCallbacks(retryRunnable);
		defaultAd = null;
		pendingRequest = null;
		order = null;
	}
	
	// AdListener callback methods
	@Override
	public final void onAdFailedToLoad(int errorCode)
	{
		// Each failure posts one retry, 5000 ms later.
		handler.postDelayed(retryRunnable, 5000L);
	}
	
	@Override
	public final void onAdClosed()
	{
		// Reuses the last request, which resume replaces with a fresh one.
		reload(this, pendingRequest);
	}
}
