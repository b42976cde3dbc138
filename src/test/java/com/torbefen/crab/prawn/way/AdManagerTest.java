/*
 * Tests of how AdManager picks rewarded video networks, run on a started Entry. order sets the
 * mediator's override group, so its JSON order becomes the WayInfo that AdManager follows, and
 * show goes through Entry.showRewardedVideo with no listener. Which network showed is read from
 * the log lines each SDK writes under its own tag.
 */
package com.torbefen.crab.prawn.way;

import static com.torbefen.crab.prawn.way.AdMediatorTest.idle;
import static com.torbefen.crab.prawn.way.AdMediatorTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbefen.crab.tap.Entry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest
{
	private ActivityController<Entry> controller;
	private Entry entry;
	private AdMediator mediator;
	
	@Before
	public void start()
	{
		controller = Robolectric.buildActivity(Entry.class).setup();
		entry = controller.get();
		// getComponent returns the first match, which for WayProvider is the mediator.
		mediator = (AdMediator)entry.getComponent(WayProvider.class);
		idle();
	}
	
	private void order(String json) throws Exception
	{
		mediator.overrideGroup = new AdGroup(mediator, entry, json);
	}
	
	private void show(Object... networks)
	{
		assertTrue(entry.showRewardedVideo(null, networks));
		idle();
	}
	
	@Test
	public void videoGoesThroughTheGroupOrderIgnoringUnknownNames() throws Exception
	{
		// "Nope" matches no network and is skipped, so AppLovin shows and Facebook, logged under
		// AudienceNetwork, does not.
		order("{\"order\":[\"Nope\",\"AppLovin\",\"AdMob\"]}");
		show();
		assertEquals(1, logged("AppLovinSdk", "ad shown"));
		assertEquals(0, logged("AudienceNetwork", "shown"));
	}
	
	@Test
	public void anEmptyOrderShowsNothing() throws Exception
	{
		// An empty order is not the same as none: nothing is ready and nothing shows.
		order("{\"order\":[]}");
		assertFalse(entry.isRewardedVideoReady());
		assertFalse(entry.showRewardedVideo(null));
	}
	
	@Test
	public void withoutAnOrderTheArrayOrderHolds() throws Exception
	{
		// With no "order" key, Facebook, logged under AudienceNetwork, is the one that shows.
		order("{}");
		assertTrue(entry.isRewardedVideoReady());
		show();
		assertEquals(1, logged("AudienceNetwork", "shown"));
	}
	
	@Test
	public void showForTakesTheNamedNetworksOrAllOfThem()
	{
		// Named networks narrow the choice, so Unity shows; the null array that follows lets every
		// network compete.
		show("Nope", "Unity");
		assertEquals(1, logged("UnityAds", "show rewardedVideo"));
		show((Object[])null);
		assertEquals(1, logged("AudienceNetwork", "shown"));
	}
	
	@Test
	public void displayedAndFinishedReachTheGameSide()
	{
		Heard heard = new Heard();
		// The listener is registered on the event source before the video shows.
		assertTrue(entry.showRewardedVideo(heard));
		idle();
		assertEquals("[displayed, finished true]", heard.toString());
	}
	
	@Test
	public void pauseResumeAndDestroyReachTheAdapters()
	{
		controller.pause();
		// The first pause logs once; resume logs a second time because setup had already resumed
		// once.
		assertEquals(1, logged("MobileAds", "rewarded video paused"));
		controller.resume();
		assertEquals(2, logged("MobileAds", "rewarded video resumed"));
		// Only destroy releases the adapters, and only once.
		controller.pause().stop().destroy();
		assertEquals(1, logged("MobileAds", "rewarded video destroyed"));
	}
}
