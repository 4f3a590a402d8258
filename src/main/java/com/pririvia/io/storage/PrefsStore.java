/*
 * Wraps one app-private SharedPreferences file, offering typed reads with defaults and single-key
 * writes. The file name comes from the default_prefs_name config key, with a fixed fallback name.
 */
package com.pririvia.io.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.pririvia.sdk.resources.RemoteConfig;

public class PrefsStore {
	private SharedPreferences prefs;

	public PrefsStore(Context ctx) {
		// The name is read once here, so an instance stays on that file.
		prefs = ctx.getSharedPreferences(RemoteConfig.getString("default_prefs_name", "default_smooth_prefs_sdk", ctx), Context.MODE_PRIVATE);
	}

	public int getInt(String key, int defVal) {
		return prefs.getInt(key, defVal);
	}

	public long getLong(String key, long defVal) {
		return prefs.getLong(key, defVal);
	}

	public float getFloat(String key, float defVal) {
		return prefs.getFloat(key, defVal);
	}

	public boolean getBoolean(String key, boolean defVal) {
		return prefs.getBoolean(key, defVal);
	}

	public String getString(String key) {
		// A missing key gives null.
		return getString(key, null);
	}

	public String getString(String key, String defVal) {
		return prefs.getString(key, defVal);
	}

	public void putInt(String key, int val) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, val);
		// Each write uses its own editor and commit, which saves synchronously before returning;
		// the boolean result is discarded.
		editor.commit();
	}

	public void putLong(String key, long val) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, val);
		editor.commit();
	}

	public void putBoolean(String key, boolean val) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, val);
		editor.commit();
	}

	public void putFloat(String key, float val) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(key, val);
		editor.commit();
	}

	public void putString(String key, String val) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, val);
		editor.commit();
	}

	public void remove(String key) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);
		editor.commit();
	}
}
