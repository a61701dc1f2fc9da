/*
 * Keeps one process-wide wrapper around the "SHARED_VOICE" private preferences file, with typed
 * get and put methods for strings, booleans and longs. Each put opens its own editor and commits
 * right away, so every value is written on its own.
 */
package com.torneto.simplevoicechanger;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore
{
	/**
	 * Created on the first getInstance call and then shared; the Context passed to later calls is
	 * ignored.
	 */
	private static PrefsStore instance = null;
	private SharedPreferences prefs;
	
	private PrefsStore(Context context)
	{
		prefs = context.getSharedPreferences("SHARED_VOICE", Context.MODE_PRIVATE);
	}
	
	public static PrefsStore getInstance(Context context)
	{
		if (instance == null)
			instance = new PrefsStore(context);
		return instance;		
	}
	
	
	public void putString(String key, String value)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		// commit writes to storage before it returns, so a get right after this put sees the new
		// value.
		editor.commit();
	}
	
	public String getString(String key, String defaultValue)
	{
		// The default is returned when the key is absent; the key's stored type must match this
		// getter.
		return prefs.getString(key, defaultValue);
	}	
	
	
	public void putBoolean(String key, boolean value)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public boolean getBoolean(String key, boolean defaultValue)
	{
		return prefs.getBoolean(key, defaultValue);
	}	

	
	public void putLong(String key, long value)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public long getLong(String key, long defaultValue)
	{
		return prefs.getLong(key, defaultValue);
	}
	
}
