/*
 * Base class for rewarded video adapters. initialize stores the Entry and the RewardListener that
 * subclasses use for SDK calls and reward callbacks. release clears both, so a subclass must
 * finish any SDK cleanup that needs entry before it calls super.release.
 */
package com.torbefen.crab.prawn.escalator.ads;

import com.torbefen.core.lifecycle.AdLifecycle;
import com.torbefen.crab.tap.Entry;

import java.util.Properties;

public abstract class VideoAdAdapter implements AdLifecycle
{
	public RewardListener listener;	
	public Entry entry;
	
	@Override
	public void release()
	{
		entry = null;
		listener = null;
	}
	
	public void initialize(Entry entry, RewardListener listener, Properties settings)
	{
		this.entry = entry;
		this.listener = listener;
	}
	
	public abstract void resume();
	public abstract String getName();
	
	public abstract boolean show();	
	public abstract boolean isReady();
	public abstract void pause();
}
