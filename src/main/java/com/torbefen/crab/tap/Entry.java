/*
 * Builds the screen, with an ad container at the bottom of a frame, then creates the event source,
 * AdMediator and AdManager in that order; AdManager reads its settings from the assets. The
 * mediator is the only element of managers, so the lifecycle calls and commands loop over it
 * alone, while AdManager is paused, resumed and destroyed directly. getComponent lets other
 * classes find these three objects by type. showRewardedVideo and isRewardedVideoReady go to
 * AdManager, and logEvent and onConfirmed only write to the log.
 */
package com.torbefen.crab.tap;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torbefen.core.events.AdEventSource;
import com.torbefen.crab.prawn.escalator.adapter.AdManager;
import com.torbefen.crab.prawn.manager.ManagerBase;
import com.torbefen.crab.prawn.way.AdMediator;
import com.torbefen.squid.assets.AssetLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's start: hosts the ad mediation, forwards the activity lifecycle to it and carries the
 * commands that the game side sends.
 */
public class Entry extends Activity
{
	/**
	 * Tag of every log line from this class; the tests count lines under it.
	 */
	private static final String TAG = "Entry";
	
	// the AdCallback of AdManager, which hands its events on to the listeners
	private AdEventSource events;
	private AdMediator mediator;
	private AdManager adManager;
	private ManagerBase[] managers;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must come before the AssetLoader.open call below, which fails until an AssetManager is
		// stored.
		AssetLoader.initialize(this);
		
		FrameLayout root = new FrameLayout(this);
		FrameLayout adContainer = new FrameLayout(this);
		// Full width, only as tall as its content, and pinned to the bottom of the root.
		root.addView(adContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		setContentView(root);
		
		// Built before AdManager, which receives it as its callback; InitTask reaches it through
		// getComponent.
		events = new AdEventSource();
		
		mediator = new AdMediator();
		// The lifecycle loops reach only the mediator; AdManager is not a ManagerBase and is
		// called directly.
		managers = new ManagerBase[] { mediator };
		mediator.initialize(this);
		mediator.attachContainer(adContainer);
		
		Properties settings = new Properties();
		try
		{
			// Reads octopus/hoo from the assets; on an IOException the stack trace is printed and
			// AdManager gets empty settings.
			InputStream is = AssetLoader.open("octopus/", "hoo");
			settings.load(is);
			is.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		adManager = new AdManager(this, events, settings);
	}
	
	/**
	 * The parts of the app by type: AdMediator (a WayProvider), AdManager and the event source.
	 */
	public Object getComponent(Class<?> type)
	{
		// Checked in this order and the first instance wins, so getComponent(WayProvider.class)
		// yields the mediator. Before onCreate all three are null, isInstance(null) is false, and
		// the result is null.
		for (Object component : new Object[] { mediator, adManager, events })
		{
			if (type.isInstance(component))
			{
				return component;
			}
		}
		return null;
	}
	
	// commands of the game side
	
	/**
	 * A placement, the refresh or the resume command: every manager hears it.
	 */
	public void sendCommand(String command)
	{
		for (ManagerBase manager : managers)
		{
			manager.onCommand(command);
		}
	}
	
	/**
	 * A command for the manager of that name, such as the enable command of AdMediator.
	 */
	public Object runCommand(String managerName, Object cmd, Object... args)
	{
		for (ManagerBase manager : managers)
		{
			// The first manager whose name equals managerName takes the command; with no match the
			// result is null.
			if (manager.getName().equals(managerName))
			{
				return manager.runCommand(cmd, args);
			}
		}
		return null;
	}
	
	public boolean isRewardedVideoReady()
	{
		return adManager.isReady();
	}
	
	/**
	 * Shows a rewarded video, through the named networks if any are given; the listener hears
	 * when it is displayed and finished.
	 */
	public boolean showRewardedVideo(AdEventSource.EventListener listener, Object... networks)
	{
		if (listener != null)
		{
			// The listener stays on the source and hears later videos too; adding the same
			// listener twice registers it only once.
			events.addListener(listener);
		}
		// && binds tighter than ?:, so only a non-null empty array, which a call with no networks
		// produces, goes to show(). A null array or named networks, such as ("Nope", "Unity") in
		// the tests, go to showFor.
		return networks != null && networks.length == 0 ? adManager.show() : adManager.showFor(networks);
	}
	
	// host of the ad groups
	
	public void logEvent(String name, AdEvent event)
	{
		// Written as the event, a space and then the name, for example CLICK and the name.
		Log.i(TAG, event + " " + name);
	}
	
	public void onConfirmed()
	{
		Log.i(TAG, "confirmed");
	}
	
	// lifecycle
	
	@Override
	protected void onStart()
	{
		super.onStart();
		for (ManagerBase manager : managers)
		{
			manager.onStart();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		for (ManagerBase manager : managers)
		{
			manager.onResume();
		}
		// AdManager resumes after the managers, the reverse of the order in onPause.
		adManager.resume();
	}
	
	@Override
	protected void onPause()
	{
		for (ManagerBase manager : managers)
		{
			manager.onPause();
		}
		// The managers and AdManager pause before the activity itself does.
		adManager.pause();
		super.onPause();
	}
	
	@Override
	protected void onStop()
	{
		for (ManagerBase manager : managers)
		{
			manager.onStop();
		}
		super.onStop();
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		for (ManagerBase manager : managers)
		{
			manager.onLowMemory();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		for (ManagerBase manager : managers)
		{
			manager.release();
		}
		// The managers are released first, and AdManager is destroyed last, just before the
		// activity.
		adManager.destroy();
		super.onDestroy();
	}
}
