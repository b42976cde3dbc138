/*
 * Tests of AdMediator and AdGroup on a started Entry, driven through Entry.sendCommand and
 * runCommand as the game side would drive them. Placements are timed by the wall clock while
 * callbacks run on the main looper, so passGap moves lastLoadTime back, and idle or later run what
 * was posted. logged counts log lines by tag and text and serves the other test classes too. The
 * cases cover adapter choice, the gap, the enable command and two other commands, group defaults,
 * retries and release.
 */
package com.torbefen.crab.prawn.way;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.torbefen.crab.StringTable;
import com.torbefen.crab.prawn.display.ads.AdMobBannerAdapter;
import com.torbefen.crab.tap.Entry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class AdMediatorTest
{
	private ActivityController<Entry> controller;
	private Entry entry;
	private AdMediator mediator;
	
	@Before
	public void start()
	{
		controller = Robolectric.buildActivity(Entry.class).setup();
		entry = controller.get();
		mediator = (AdMediator)entry.getComponent(WayProvider.class);
		idle();
	}
	
	public static void idle()
	{
		// Runs every task already due on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	static void later()
	{
		// 6 s covers the 5 s retry delays of AdGroup and InterstitialListener.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
	}
	
	// placements are timed by the wall clock: as if the 5 s gap since the last load had passed
	private void passGap()
	{
		// 6000 ms clears a 5 s gap with 1 s to spare.
		mediator.lastLoadTime -= 6000L;
	}
	
	public static int logged(String tag, String text)
	{
		// Counts every message under the tag that contains the text, so a short text such as
		// "shown" matches more lines than a full one.
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
		{
			if (item.msg.contains(text))
			{
				count++;
			}
		}
		return count;
	}
	
	private void place(String placement)
	{
		// Reaches every manager, as a game-side placement does; idle then runs whatever the
		// command posted.
		entry.sendCommand(placement);
		idle();
	}
	
	private AdGroup override(String json) throws Exception
	{
		// The override takes the place of the settings group, and idle lets its first load report.
		mediator.overrideGroup = new AdGroup(mediator, entry, json);
		idle();
		return mediator.overrideGroup;
	}
	
	@Test
	public void appStartsWithBothManagersAndTheBanner()
	{
		String[] names = new String[mediator.adapters.length];
		for (int i = 0; i < names.length; ++i)
		{
			names[i] = mediator.adapters[i].getName();
		}
		// The array order, which groups without "order" follow, starts with the Fallback slot.
		assertEquals("[Fallback, AdMobBanner, UnityInterstitial]", java.util.Arrays.toString(names));
		for (String network : new String[] { "Facebook", "Unity", "AppLovin", "AdMob" })
		{
			// Every rewarded network is ready by name at start.
			assertTrue(network, entry.showRewardedVideo(null, network));
		}
		assertEquals(View.VISIBLE, mediator.adContainer.getVisibility());
		assertTrue(mediator.adContainer.getChildAt(0) instanceof AdView);
		assertNotNull(mediator.getActiveGroup());
	}
	
	@Test
	public void placementShowsAnInterstitialOnceTheGapHasPassed()
	{
		place(AdapterBase.defaultCategory);
		// Right after start the gap has not passed, so the placement shows nothing.
		assertEquals(0, logged("MobileAds", "shown"));
		
		passGap();
		place(AdapterBase.defaultCategory);
		assertEquals(1, logged("MobileAds", "interstitial ca-app-pub-1111111111111111/4444444444 shown"));
		// the interstitial loads again after it closes
		assertEquals(2, logged("MobileAds", "4444444444 loaded"));
	}
	
	@Test
	public void placementMatchesByNameThenGroupOrderThenAnyAdapter() throws Exception
	{
		passGap();
		// A placement equal to an adapter's name picks that adapter directly.
		place("AdMobBanner");
		assertEquals(1, logged("MobileAds", "4444444444 shown"));
		
		// no adapter is named so: the group's order puts the Unity interstitial first
		place("level_end");
		assertEquals(1, logged("UnityAds", "show video"));
		
		// a group without an order: every adapter in array order
		idle();
		override("{}");
		place("level_end");
		// With no order every adapter is tried in array order; Fallback's show returns false and
		// the AdMob interstitial shows.
		assertEquals(2, logged("MobileAds", "4444444444 shown"));
	}
	
	@Test
	public void skipNullAndInactiveGroupShowNothing() throws Exception
	{
		passGap();
		// This command, a null command and an inactive group each leave both SDKs without a show.
		place(StringTable.strings[3]);
		mediator.onCommand(null);
		override("{\"active\":false}");
		place(AdapterBase.defaultCategory);
		idle();
		assertEquals(0, logged("MobileAds", "shown"));
		assertEquals(0, logged("UnityAds", "show"));
	}
	
	@Test
	public void refreshLetsTheNextPlacementPassTheGap()
	{
		place(StringTable.strings[2]);
		place(AdapterBase.defaultCategory);
		assertEquals(1, logged("MobileAds", "4444444444 shown"));
	}
	
	@Test
	public void resumeReachesTheActiveGroup() throws Exception
	{
		AdGroup group = override("{\"unit\":\"bad\"}");
		Object failedRequest = group.pendingRequest;
		entry.sendCommand(StringTable.strings[1]);
		// A new request object shows the command reached the group's resume; it fails like the
		// first one, so two failures are logged.
		assertFalse(failedRequest == group.pendingRequest);
		assertEquals(2, logged("MobileAds", "interstitial bad failed to load"));
	}
	
	@Test
	public void enableCommandHidesAndShowsTheContainer()
	{
		// Entry finds the manager named strings[6]; the change is applied by a posted task, so
		// idle runs before each check.
		entry.runCommand(StringTable.strings[6], StringTable.strings[7], false);
		idle();
		assertEquals(View.GONE, mediator.adContainer.getVisibility());
		entry.runCommand(StringTable.strings[6], StringTable.strings[7], true);
		idle();
		assertEquals(View.VISIBLE, mediator.adContainer.getVisibility());
	}
	
	@Test
	public void containerStaysHiddenWithoutABanner()
	{
		Properties settings = new Properties();
		// With this setting the adapter has no banner, and the container it attaches stays GONE
		// and empty.
		settings.setProperty(StringTable.strings[42], StringTable.strings[5]);
		AdMobBannerAdapter adapter = new AdMobBannerAdapter();
		adapter.initialize(entry, settings);
		// Replaces the mediator's adapters so that only this one is attached.
		mediator.adapters = new AdapterBase[] { adapter };
		FrameLayout container = new FrameLayout(entry);
		mediator.attachContainer(container);
		assertEquals(View.GONE, container.getVisibility());
		assertEquals(0, container.getChildCount());
	}
	
	@Test
	public void interstitialLoadsAgainAfterItFails()
	{
		Properties settings = new Properties();
		// An interstitial unit "bad": the first load fails at once, and the retry that later
		// reaches fails again.
		settings.setProperty(StringTable.strings[43], "bad");
		new AdMobBannerAdapter().initialize(entry, settings);
		idle();
		assertEquals(1, logged("MobileAds", "interstitial bad failed"));
		later();
		assertEquals(2, logged("MobileAds", "interstitial bad failed"));
	}
	
	@Test
	public void defaultGroupComesFromTheSettingsAndTheOverrideWins() throws Exception
	{
		AdGroup group = mediator.getActiveGroup();
		// Without an override the group comes from the settings, whose order starts with
		// UnityInterstitial.
		assertEquals("UnityInterstitial", group.getAdapterOrder()[0]);
		AdGroup override = override("{\"order\":[\"AdMob\"]}");
		// The override wins both as the active group and as the WayInfo for AdManager.
		assertTrue(override == mediator.getActiveGroup());
		assertTrue(override == mediator.getInfo());
	}
	
	@Test
	public void groupDefaultShowsItsInterstitialWhenNoAdapterCan() throws Exception
	{
		passGap();
		// An empty order leaves no adapter to try, so the group's own interstitial from "unit"
		// shows.
		override("{\"order\":[],\"unit\":\"ca-app-pub-1111111111111111/7777777777\"}");
		place("level_end");
		assertEquals(1, logged("MobileAds", "7777777777 shown"));
	}
	
	@Test
	public void groupDefaultDialogLinksLogsAndConfirms() throws Exception
	{
		passGap();
		override("{\"order\":[],\"message\":\"New levels\",\"button\":\"Get it\",\"url\":\"https://example.com/crab\"}");
		place("level_end");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		
		// The link button opens the url and logs a CLICK; the OK button then closes the dialog,
		// logs a second CLICK and calls onConfirmed.
		shadowOf(dialog).getView().performClick();
		Intent link = shadowOf(entry).getNextStartedActivity();
		assertEquals("https://example.com/crab", link.getDataString());
		assertEquals(1, logged("Entry", "CLICK " + StringTable.strings[33]));
		
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(1, logged("Entry", "CLICK " + StringTable.strings[30]));
		assertEquals(1, logged("Entry", "confirmed"));
	}
	
	@Test
	public void failedGroupLoadIsRetriedAfterFiveSeconds() throws Exception
	{
		override("{\"unit\":\"bad\"}");
		// The failure of the constructor's load is logged at once, and later runs past the 5 s
		// retry.
		assertEquals(1, logged("MobileAds", "interstitial bad failed"));
		later();
		assertEquals(2, logged("MobileAds", "interstitial bad failed"));
	}
	
	@Test
	public void rewardedVideoFinishRestartsTheGap() throws Exception
	{
		// InitTask registers the mediator for the video's events on its own thread
		Thread.sleep(100);
		passGap();
		// The video's finish resets lastLoadTime to now, which undoes passGap, so the placement
		// shows nothing.
		entry.showRewardedVideo(null);
		idle();
		place(AdapterBase.defaultCategory);
		assertEquals(0, logged("MobileAds", "4444444444 shown"));
	}
	
	@Test
	public void releaseClearsTheMediator()
	{
		// Destroy runs release on the mediator, which clears its adapters, container, group and
		// event listener.
		controller.pause().stop().destroy();
		assertNull(mediator.adapters);
		assertNull(mediator.adContainer);
		assertNull(mediator.getActiveGroup());
		assertNull(mediator.eventListener);
	}
}
