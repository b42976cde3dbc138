/*
 * Loads strings.properties, whose keys are numeric indices, into one array that both static fields
 * point to. The static initializer runs it, so the first use of either field finds the table
 * filled, and load returns at once when it has already run.
 */
package com.torbefen.crab;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's strings by index, read from strings.properties beside this class. strings and values
 * are one table under two names.
 */
public final class StringTable
{
	public static String[] strings;
	public static String[] values;
	
	static
	{
		// readers of values do not call load, so the table loads together with the class
		load();
	}
	
	private StringTable()
	{
	}
	
	public static void load()
	{
		if (strings != null)
		{
			return;
		}
		
		Properties entries = new Properties();
		try (InputStream is = StringTable.class.getResourceAsStream("strings.properties"))
		{
			entries.load(is);
		}
		catch (IOException ex)
		{
			throw new IllegalStateException(ex);
		}
		
		// The size is the largest key plus one: keys 0, 1 and 5 give an array of 6 whose slots 2
		// to 4 stay null.
		int size = 0;
		for (String key : entries.stringPropertyNames())
		{
			size = Math.max(size, Integer.parseInt(key) + 1);
		}
		
		String[] table = new String[size];
		for (String key : entries.stringPropertyNames())
		{
			table[Integer.parseInt(key)] = entries.getProperty(key);
		}
		
		// strings is set last, so once the check above sees it non-null, values is set too.
		values = table;
		strings = table;
	}
}
