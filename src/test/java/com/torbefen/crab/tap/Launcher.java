/*
 * Builds Entry with Robolectric's ActivityController and maps each command string to one of
 * Entry's calls (runCommand, showRewardedVideo or sendCommand) or to a tap through the shadow
 * dialog. After every step the main looper is idled so that posted work runs. Then show prints the
 * ad container, the mediator's active group, and any dialog or started activity. A local listener
 * stands in for the game and prints the rewarded video events.
 */
package com.torbefen.crab.tap;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.torbefen.core.events.AdEventSource;
import com.torbefen.crab.StringTable;
import com.torbefen.crab.prawn.way.AdGroup;
import com.torbefen.crab.prawn.way.AdMediator;
import com.torbefen.crab.prawn.way.WayProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Starts the app under Robolectric, its host, and does the host's part: Entry through create,
 * start and resume, the game side's commands from -Dcommands (comma separated), the main looper
 * run, then pause and destroy. It prints what the app logs and shows, and asserts nothing.
 * Commands: a placement, refresh, resume, enable, disable, video (a rewarded video), video:NAME,
 * tap:button and tap:ok (a user's taps on the latest dialog's link button and its OK).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	@Test
	public void run()
	{
		// Robolectric's log goes to standard output, so the app's and the stubs' Log lines print
		// in order with this class's own lines.
		ShadowLog.stream = System.out;
		// The chained calls drive one activity through create, start and resume, in that order,
		// before any command runs.
		ActivityController<Entry> controller = Robolectric.buildActivity(Entry.class).create().start().resume();
		Entry entry = controller.get();
		// Idling first lets the answers that were posted during startup arrive before the first
		// print.
		loop();
		show(entry);
		
		AdEventSource.EventListener game = new AdEventSource.EventListener()
		{
			@Override
			public void onAdDisplayed()
			{
				System.out.println("game side: video displayed");
			}
			
			@Override
			public void onAdFinished(boolean complete)
			{
				System.out.println("game side: video finished, complete " + complete);
			}
		};
		
		// Without -Dcommands the only command is "default", which falls through to the last branch
		// and is sent to Entry unchanged as a placement name.
		for (String command : System.getProperty("commands", "default").split(","))
		{
			System.out.println("> " + command);
			if (command.equals("enable") || command.equals("disable"))
			{
				// Both words take the same call with the same two table strings; only the flag
				// differs, and it is true only for enable.
				entry.runCommand(StringTable.strings[6], StringTable.strings[7], command.equals("enable"));
			}
			else if (command.startsWith("video"))
			{
				// The name is the text after the first colon, so video:a:b asks for the name
				// "a:b"; plain "video" uses the overload that takes no name.
				boolean shown = command.contains(":")
						? entry.showRewardedVideo(game, command.substring(command.indexOf(':') + 1))
						: entry.showRewardedVideo(game);
				System.out.println("rewarded video shown: " + shown);
			}
			else if (command.startsWith("tap:"))
			{
				// Dropping the four characters of "tap:" leaves the target, so tap:ok passes "ok".
				tap(command.substring(4));
			}
			else
			{
				// Only refresh and resume are replaced by table strings; any other word, such as a
				// placement name, is sent as typed.
				entry.sendCommand(command.equals("refresh") ? StringTable.strings[2]
						: command.equals("resume") ? StringTable.strings[1] : command);
			}
			// Idling after each command lets posted answers, and Entry's reactions to them, land
			// before show reads the screen.
			loop();
			show(entry);
		}
		
		// Idling after teardown lets work posted during pause, stop and destroy run, so its log
		// lines print as well.
		controller.pause().stop().destroy();
		loop();
	}
	
	// lets the main looper run for 6 s of its clock: posted answers and retries run; the mediator's
	// gap between placements is timed by the wall clock, which this doesn't move
	private static void loop()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
	}
	
	// a user's tap on the latest dialog: "button", its link button, or "ok"
	private static void tap(String target)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A missing or dismissed dialog, or a target other than "ok" or "button", leaves view
		// null, so only the "no ... to tap" line prints.
		View view = dialog == null || !dialog.isShowing() ? null
				: target.equals("ok") ? dialog.getButton(AlertDialog.BUTTON_POSITIVE)
				: target.equals("button") ? shadowOf(dialog).getView() : null;
		System.out.println(view == null ? "no " + target + " to tap" : "tapped " + target);
		if (view != null)
		{
			view.performClick();
		}
	}
	
	private static void show(Entry entry)
	{
		AdMediator mediator = (AdMediator)entry.getComponent(WayProvider.class);
		// The ad container is taken as the first child of the content frame's first child; a
		// layout with a different shape makes these casts or getChildAt calls fail.
		ViewGroup container = (ViewGroup)((ViewGroup)entry.findViewById(android.R.id.content)).getChildAt(0);
		container = (ViewGroup)container.getChildAt(0);
		// The active group may be null, and so may its order; each case prints a word instead of
		// failing.
		AdGroup group = mediator.getActiveGroup();
		String[] order = group == null ? null : group.getAdapterOrder();
		System.out.println("shows: ad container " + (container.getVisibility() == View.VISIBLE ? "visible" : "hidden")
				+ " with " + container.getChildCount() + " view(s), "
				+ (group == null ? "no active group" : "active group order " + (order == null ? "none" : String.join(",", order))));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
		{
			System.out.println("shows: dialog \"" + shadowOf(dialog).getMessage() + "\"");
		}
		// getNextStartedActivity removes the intent it returns, so each started activity is
		// printed only once.
		Intent started = shadowOf(entry).getNextStartedActivity();
		if (started != null)
		{
			System.out.println("shows: opened " + started.getDataString());
		}
	}
}
