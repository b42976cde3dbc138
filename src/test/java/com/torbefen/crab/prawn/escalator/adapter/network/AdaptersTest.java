/*
 * Robolectric tests of the rewarded video adapters; each test drives an adapter directly with
 * settings on a started Entry and advances the main looper by hand. Event callbacks are collected
 * in a Heard, whose string form lists them, and SDK activity is counted in the shadow log through
 * AdMediatorTest.logged. The tests trace unit lists split on '#', retries after failures, how each
 * network reports display and completion, and readiness after bad or missing settings.
 */
package com.torbefen.crab.prawn.escalator.adapter.network;

import static com.torbefen.crab.prawn.way.AdMediatorTest.idle;
import static com.torbefen.crab.prawn.way.AdMediatorTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torbefen.crab.StringTable;
import com.torbefen.crab.prawn.escalator.adapter.AdAdapter;
import com.torbefen.crab.prawn.way.Heard;
import com.torbefen.crab.tap.Entry;
import com.unity3d.ads.UnityAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest
{
	private Entry entry;
	private final Heard heard = new Heard();
	
	@Before
	public void start()
	{
		// setup takes Entry through onCreate, onStart and onResume; idle runs what start-up
		// posted, and clear drops start-up events so each test sees only its own.
		entry = Robolectric.buildActivity(Entry.class).setup().get();
		idle();
		heard.clear();
	}
	
	/**
	 * Settings come in pairs of a StringTable index and a value: "65" and an app id put that id
	 * under the key values[65]. An odd count throws ArrayIndexOutOfBoundsException on settings[i +
	 * 1].
	 */
	private <T extends AdAdapter> T init(T adapter, String... settings)
	{
		Properties properties = new Properties();
		for (int i = 0; i < settings.length; i += 2)
		{
			properties.setProperty(StringTable.values[Integer.parseInt(settings[i])], settings[i + 1]);
		}
		// idle then runs the loads the adapter posted, so readiness is settled by the time init
		// returns.
		adapter.init(entry, null, heard, properties);
		idle();
		return adapter;
	}
	
	private static void after(int seconds)
	{
		// Advances the main looper's clock and runs the delayed retries that fall due within the
		// span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
	
	@Test
	public void adMobMovesToTheNextUnitAtOnce()
	{
		AdMobAdapter adapter = init(new AdMobAdapter(), "65", "ca-app-pub-1111111111111111~2222222222",
				"66", "bad#ca-app-pub-1111111111111111/5555555555");
		// Ready without advancing time: the bad first unit gives way to the next one at once.
		assertTrue(adapter.isReady());
	}
	
	@Test
	public void adMobWrapsCountsAndRetriesAfterFiveSeconds()
	{
		AdMobAdapter adapter = init(new AdMobAdapter(), "65", "ca-app-pub-1111111111111111~2222222222",
				"66", "bad0#bad1");
		// bad0 fails, then bad1; 5 s later the list wraps round and bad0 fails a second time, so
		// the counts are 1 and 2.
		assertEquals(1, logged("MobileAds", "bad1 failed"));
		after(5);
		assertEquals(2, logged("MobileAds", "bad0 failed"));
	}
	
	@Test
	public void facebookStopsAfterThreeFailedRounds()
	{
		FacebookAdapter adapter = init(new FacebookAdapter(), "69", "bad0#bad1");
		// The counts at 9 s and again 60 s later pin where the failures stop, and after them the
		// adapter is not ready.
		after(9);
		assertEquals(2, logged("AudienceNetwork", "failed"));
		after(60);
		assertEquals(7, logged("AudienceNetwork", "failed"));
		assertFalse(adapter.isReady());
	}
	
	@Test
	public void missingOrBlankSettingsStayNotReady()
	{
		// A blank unit, a missing app id and no settings at all each leave the adapter not ready.
		assertFalse(init(new AdMobAdapter(), "65", "ca-app-pub-1111111111111111~2222222222", "66", "").isReady());
		assertFalse(init(new AdMobAdapter(), "66", "ca-app-pub-1111111111111111/5555555555").isReady());
		assertFalse(init(new FacebookAdapter()).isReady());
	}
	
	@Test
	public void adMobReportsARewardOnceAndACloseWithoutOneAsUnfinished()
	{
		AdMobAdapter adapter = init(new AdMobAdapter(), "65", "ca-app-pub-1111111111111111~2222222222",
				"66", "ca-app-pub-1111111111111111/5555555555");
		assertTrue(adapter.show());
		idle();
		// A second close after the rewarded one adds "finished true" only once and then "finished
		// false".
		adapter.onRewardedVideoAdClosed();
		idle();
		assertEquals("[displayed, finished true, finished false]", heard.toString());
		assertTrue(adapter.isReady());
	}
	
	@Test
	public void facebookReportsOnlyCompletion()
	{
		FacebookAdapter adapter = init(new FacebookAdapter(), "69", "1_2");
		// A close before any show reports nothing.
		adapter.onRewardedVideoClosed();
		idle();
		assertEquals("[]", heard.toString());
		assertTrue(adapter.show());
		idle();
		assertEquals("[displayed, finished true]", heard.toString());
		assertTrue(adapter.isReady());
	}
	
	@Test
	public void unityTellsSkipFromCompleteAndInitializesAgainLater()
	{
		UnityAdapter adapter = init(new UnityAdapter(), "72", "1234567");
		// The placement the adapter reports on; a finish for any other placement, "other" here, is
		// ignored.
		String placement = StringTable.values[71];
		assertTrue(adapter.show());
		assertFalse(adapter.isReady());
		// After the error, 10 s pass and the adapter is ready again.
		adapter.onUnityAdsError(UnityAds.UnityAdsError.INVALID_ARGUMENT, "");
		after(10);
		assertTrue(adapter.isReady());
		// SKIPPED reports finished false; the show above had already reported displayed and
		// finished true.
		adapter.onUnityAdsFinish(placement, UnityAds.FinishState.SKIPPED);
		adapter.onUnityAdsFinish("other", UnityAds.FinishState.COMPLETED);
		assertEquals("[displayed, finished true, finished false]", heard.toString());
		assertTrue(adapter.isReady());
	}
	
	@Test
	public void appLovinReloadsAfterHidingAndTenSecondsAfterAFailure()
	{
		AppLovinAdapter adapter = init(new AppLovinAdapter());
		assertTrue(adapter.show());
		idle();
		assertEquals("[displayed, finished true]", heard.toString());
		assertTrue(adapter.isReady());
		// Ad loads counted so far; the failure below must add none until 10 s have passed.
		assertEquals(3, logged("AppLovinSdk", "ad received"));
		
		// Simulates a failed load by calling the load listener directly.
		new AppLovinLoadListener(adapter).failedToReceiveAd(-1);
		idle();
		assertEquals(3, logged("AppLovinSdk", "ad received"));
		after(10);
		assertEquals(4, logged("AppLovinSdk", "ad received"));
		assertTrue(adapter.isReady());
	}
	
	@Test
	public void unityLeavesDebuggingOffInAReleaseBuild()
	{
		// Both counts must stay 0 after start-up.
		assertEquals(0, logged("UnityAds", "debugging true"));
		assertEquals(0, logged("UnityAds", "debug mode true"));
	}
}
