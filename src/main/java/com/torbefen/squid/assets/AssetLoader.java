/*
 * Holds the application's AssetManager, which Entry.onCreate sets once through initialize, and
 * opens asset paths made of a folder and a name.
 */
package com.torbefen.squid.assets;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the files that ship in the app's assets.
 */
public final class AssetLoader
{
	private static AssetManager assets;
	
	private AssetLoader()
	{
	}
	
	/**
	 * The app's start hands in its context before anything is opened.
	 */
	public static void initialize(Context context)
	{
		// Taken from the application context, so the stored manager does not hold on to the
		// activity passed in.
		assets = context.getApplicationContext().getAssets();
	}
	
	public static InputStream open(String folder, String name) throws IOException
	{
		// The folder carries its own trailing slash: "octopus/" and "hoo" open octopus/hoo. Before
		// initialize, assets is null and this throws a NullPointerException.
		return assets.open(folder + name);
	}
}
