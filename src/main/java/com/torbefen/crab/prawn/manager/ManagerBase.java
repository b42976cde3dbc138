/*
 * Base of the objects in Entry's managers array: initialize stores the activity, and Entry then
 * calls the lifecycle methods, onCommand for commands sent to every manager, and runCommand for
 * commands addressed by getName.
 */
package com.torbefen.crab.prawn.manager;

import android.view.ViewGroup;

import com.torbefen.crab.tap.Entry;

/**
 * A part of the app that Entry starts, forwards its lifecycle and the game side's commands to.
 */
public abstract class ManagerBase
{
	protected Entry activity;
	
	/**
	 * Must run before anything reads activity, which stays null until then.
	 */
	public void initialize(Entry entry)
	{
		activity = entry;
	}
	
	public abstract String getName();
	
	public abstract void release();
	
	public abstract Object runCommand(Object cmd, Object... args);
	
	public abstract void onStart();
	
	public abstract void onStop();
	
	public abstract void onStatusChanged(Object status);
	
	public abstract void onLowMemory();
	
	public abstract void onResume();
	
	public abstract void onPause();
	
	public abstract void attachContainer(ViewGroup container);
	
	public abstract void onCommand(String command);
}
