/*
 * Base of the ad networks that AdMediator places: initialize with the Entry and its settings, show
 * returning whether anything was shown, release, plus a name and a category to match placements
 * against. attach does nothing unless a subclass overrides it.
 */
package com.torbefen.crab.prawn.way;

import android.view.ViewGroup;

import com.torbefen.crab.tap.Entry;

import java.util.Properties;

/**
 * An ad network of AdMediator. Subclasses are built by reflection, so each needs a public
 * no-argument constructor.
 */
public abstract class AdapterBase
{
	/**
	 * A placement equal to this matches every adapter.
	 */
	public static String defaultCategory = "default";
	
	/**
	 * Copied from defaultCategory when the adapter is built; reassigning defaultCategory later
	 * leaves existing adapters unchanged.
	 */
	protected String category = defaultCategory;
	
	/**
	 * Called when AdMediator gets its ad container; adapters with views add them there.
	 */
	public void attach(AdMediator mediator, ViewGroup container)
	{
	}
	
	public abstract void initialize(Entry entry, Properties settings);
	
	public abstract boolean show();
	
	public abstract void release();
	
	public abstract String getName();
	
	public abstract String getCategory();
}
