/*
 * Coordinates display ads. initialize loads Properties from an asset, creates each adapter class
 * by reflection, initializes it with the activity and config, builds a default AdGroup from a JSON
 * string in the config, and then starts InitTask on a new thread. attachContainer hides the
 * container and lets each adapter add its views. onCommand handles a refresh, a resume, or a
 * placement; a placement is posted to the handler only when more than 5 seconds have passed since
 * lastLoadTime. showAd tries matching adapters, then the group's order, then the group default. A
 * set override group takes precedence over the default group.
 */
package com.torbefen.crab.prawn.way;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.torbefen.core.events.AdEventSource;
import com.torbefen.crab.StringTable;
import com.torbefen.crab.prawn.display.ads.AdMobBannerAdapter;
import com.torbefen.crab.prawn.display.ads.FallbackAdapter;
import com.torbefen.crab.prawn.display.ads.UnityInterstitialAdapter;
import com.torbefen.crab.prawn.manager.ManagerBase;
import com.torbefen.crab.tap.Entry;
import com.torbefen.squid.assets.AssetLoader;

import java.io.InputStream;
import java.util.Properties;

public class AdMediator extends ManagerBase implements WayProvider
{
	/**
	 * Runs once when the class is loaded, before any instance reads StringTable.strings.
	 */
	static
	{
		// make sure the string table is loaded
		StringTable.load();
	}
	
	// constructor
	public AdMediator()
	{
	}
	
	private Properties config;
	
	boolean enabled = true;
	ViewGroup adContainer;
	AdapterBase[] adapters;
	
	private AdGroup defaultGroup;
	AdGroup overrideGroup;
	public static String refreshKey;
	private int retryCount = 0;
	public static String resumeKey;
	static String skipKey;
	
	/**
	 * onCommand compares this with the current time and drops placements that arrive within 5000
	 * ms of it.
	 */
	long lastLoadTime = 0;	
	AdEventSource.EventListener eventListener = new AdEventListener(this);
	private Handler handler = new Handler(new DelayedCallback(this));
	private Runnable updateRunnable = new RefreshRunnable(this);
	
	/**
	 * Setting the time to 0 makes the next placement pass the 5 second check at once, because the
	 * current time minus 0 is far above 5000.
	 */
	static long resetLastLoadTime(AdMediator mediator)
	{
		mediator.lastLoadTime = 0L;
		return 0L;
	}
	
	static void showAd(AdMediator mediator, String placement)
	{
		// Does nothing before the adapters exist, or after release has cleared them.
		if (placement != null && mediator.adapters != null)
		{
			AdGroup group = mediator.getActiveGroup();
			// A placement equal to skipKey, or an inactive or missing group, suppresses the ad
			// entirely.
			if (group != null && group.isActive() && !placement.equals(skipKey))
			{
				// first try the adapters matching the placement
				for (AdapterBase adapter : mediator.adapters)
				{
					// A placement equal to defaultCategory matches every adapter; any other
					// placement must equal an adapter's category or name. The first adapter whose
					// show returns true ends the search.
					if (adapter != null
							&& (placement.equals(AdapterBase.defaultCategory) || adapter.getCategory().equals(placement) || adapter.getName().equals(placement))
							&& adapter.show())
					{
						return;
					}
				}
				
				AdGroup current = mediator.getActiveGroup();
				String[] order;
				if (current != null)
				{
					order = current.getAdapterOrder();
				}
				else
				{
					order = null;
				}
				
				if (order != null)
				{
					// then try the adapters in the order of the group
					for (String name : order)
					{
						// Finds the first adapter with this name; a name in the order that matches
						// no adapter is skipped.
						AdapterBase found = null;
						for (AdapterBase adapter : mediator.adapters)
						{
							if (adapter != null && adapter.getName().equals(name))
							{
								found = adapter;
								break;
							}
						}
						
						if (found != null && found.show())
						{
							return;
						}
					}
				}
				else
				{
					// then try any adapter
					for (AdapterBase adapter : mediator.adapters)
					{
						// With no group order, adapters are tried in array order: FallbackAdapter,
						// then AdMobBannerAdapter, then UnityInterstitialAdapter.
						if (adapter != null && adapter.show())
						{
							return;
						}
					}
				}
				
				// Reached only when every attempt above returned false.
				group.showDefault();
			}
		}
	}
	
	// ManagerBase methods
	@Override
	public final String getName()
	{
		return StringTable.strings[6];
	}
	
	@Override
	public final void release()
	{
		// release cached variables
		adContainer = null;
		
		// release properties
		config.clear();
		config = null;
		
		eventListener = null;
		
		// release default ad group
		if (defaultGroup != null)
		{
			defaultGroup.release();
			defaultGroup = null;
		}
		
		// release override ad group
		if (overrideGroup != null)
		{
			overrideGroup.release();
			overrideGroup = null;
		}		
		
		// release available ad adapters
		if (adapters != null)
		{
			// Each adapter is released and its slot is nulled before the array itself is dropped.
			for (int i = 0; i < adapters.length; ++i)
			{
				if (adapters[i] != null)
				{
					adapters[i].release();
					adapters[i] = null;
				}
			}
			adapters = null;
		}
	}
	
	@Override
	public final Object runCommand(Object cmd, Object... args)
	{
		if (StringTable.strings[7].equals(cmd))
		{
			// args[0] must be a Boolean. The refresh runs through updateRunnable on the UI thread.
			enabled = (Boolean)args[0];
						
			activity.runOnUiThread(updateRunnable);
		}
		
		return null;
	}
	
	@Override
	public final void onStart()
	{
	}
	
	@Override
	public final void onStop()
	{
	}
	
	@Override
	public final void onStatusChanged(Object status)
	{
	}
	
	@Override
	public final void onLowMemory()
	{
	}
	
	@Override
	public final void onResume()
	{
		
	}
	
	@Override
	public final void onPause()
	{
	}
	
	@Override
	public final void attachContainer(ViewGroup container)
	{
		adContainer = container;
		// The container stays GONE until an adapter makes it visible in attach.
		adContainer.setVisibility(View.GONE);
		
		// attach available adapters
		if (adapters != null)
		{
			// adapters is still null if reading the config failed, and then nothing is attached.
			for(AdapterBase adapter : adapters)
			{
				if (adapter != null)
				{
					adapter.attach(this, container);
				}
			}
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public final void initialize(Entry entry)
	{
		super.initialize(entry);
		
		// init commands
		resumeKey = StringTable.strings[1];
		refreshKey = StringTable.strings[2];
		skipKey = StringTable.strings[3];
		
		// read config
		config = new Properties();
		
		try
		{
			// read settings
			InputStream is = AssetLoader.open("octopus/", "hoo");
			config.load(is);
			is.close();
			
			// create available adapters
			Class[] adapterClasses = new Class[]
			{
				FallbackAdapter.class,
				AdMobBannerAdapter.class,
				UnityInterstitialAdapter.class,
			};
			
			// The array matches the class list. A slot stays null when creating or initializing
			// that adapter throws, so every loop over adapters checks for null.
			adapters = new AdapterBase[adapterClasses.length];
			
			for(int i = 0; i < adapters.length; ++i)
			{
				try
				{
					AdapterBase adapter = (AdapterBase)adapterClasses[i].newInstance();
					adapter.initialize(activity, config);					
					
					adapters[i] = adapter;
				}
				catch(Exception ex)
				{
					// One adapter's failure is printed and does not stop the rest from being
					// created.
					ex.printStackTrace();
				}
			}
			
			// create default ad adapter
			String jsonString = config.getProperty(StringTable.strings[4]);
			
			// There is no default group when the key is absent or blank, so getActiveGroup then
			// returns the override or null.
			if (jsonString != null && !jsonString.equals(StringTable.strings[5]))
			{
				this.defaultGroup = new AdGroup(this, this.activity, jsonString);
			}
		}
		catch(Exception ex)
		{
			// A failure here can leave adapters null or partly filled and no default group, but
			// lastLoadTime is still recorded and InitTask still starts.
			ex.printStackTrace();
		}
		
		// record the current time
		lastLoadTime = System.currentTimeMillis();
		
		new Thread(new InitTask(this, entry)).start();
	}
	
	@Override
	public final void onCommand(String command)
	{
		if (command != null)
		{
			if (command.equals(refreshKey))
			{
				// A refresh is sent to the handler as an empty message with what = 1.
				handler.sendEmptyMessage(1);
			}
			else if (command.equals(resumeKey)) // resume
			{
				AdGroup group = getActiveGroup();
				if (group != null)
				{
					group.resume();
				}
			}
			else if (System.currentTimeMillis() - lastLoadTime > 5000L)
			{
				Message msg = handler.obtainMessage();
				msg.what = 0;
				msg.obj = command;
				handler.sendMessage(msg);
			}
		}
	}
	
	public final AdGroup getActiveGroup()
	{
		// An override group, when set, replaces the default group for every caller.
		return overrideGroup == null ? defaultGroup : overrideGroup;
	}
	
	// WayProvider method: AdManager follows the active group's order
	@Override
	public final WayInfo getInfo()
	{
		return getActiveGroup();
	}
}
