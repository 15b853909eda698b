package com.valdator.rdservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's stored state (serial, dc, idHash, certchain, lastsync, flags ...) as text values in the
 * app's default SharedPreferences.
 */
public class PrefsHelper {

	public static String getValue(Context context, String key, String defaultValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(key, defaultValue);
	}

	public static void putValue(Context context, String key, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString(key, value).commit();
	}
}
