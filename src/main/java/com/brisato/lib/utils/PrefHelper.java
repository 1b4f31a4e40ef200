/*
 * Wraps one named SharedPreferences file in typed getters and setters that fall back instead of
 * failing. When the constructor gets a null context, prefs stays null, so every getter returns its
 * fallback (null, -1 or the given default) and every writer does nothing. All writes go through
 * apply(), which updates memory at once and writes to disk in the background without reporting a
 * result.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public final class PrefHelper {
	private String prefName = "pref_base";
	private Context mContext;
	private SharedPreferences prefs;

	public PrefHelper(Context context, String name) {
		// A null context leaves prefs null, which turns every later call into a fallback or a
		// no-op.
		if (context == null) return;
		this.mContext = context;
		this.prefName = name;
		// On API 11 and later the file is opened with MODE_MULTI_PROCESS, so changes written by
		// other processes are reloaded; older devices use MODE_PRIVATE.
		prefs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? mContext.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS) : mContext.getSharedPreferences(
				prefName, Context.MODE_PRIVATE);
	}

	public final String getString(String key) {
		return prefs == null ? null : prefs.getString(key, null);
	}

	public final int getInt(String key) {
		// A missing key and missing prefs both give -1, so a stored -1 looks the same as no value;
		// getIntSafe lets the caller choose the fallback.
		return prefs == null ? -1 : prefs.getInt(key, -1);
	}

	public final long getLong(String key) {
		return prefs == null ? -1 : prefs.getLong(key, -1);
	}

	public final void putLong(String key, long value) {
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.apply();
	}

	public final void putInt(String key, int value) {
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.apply();
	}

	public final int getIntSafe(String key, int defaultValue) {
		// Returns defaultValue when the key or the prefs file is missing.
		return prefs == null ? defaultValue : prefs.getInt(key, defaultValue);
	}

	public final void putString(String key, String value) {
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.apply();
		editor.apply();
	}

	public final void clearAll() {
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.apply();
		editor.apply();
	}

	public final String getStringOr(String key, String defaultValue) {
		return prefs == null ? defaultValue : prefs.getString(key, defaultValue);
	}
	
}
