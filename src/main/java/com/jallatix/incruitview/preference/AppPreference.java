/*
 * Keeps one string, the default URL, in the private SharedPreferences file "app_preference".
 * Because apply updates the in-memory values at once, a later read sees a new value immediately.
 */
package com.jallatix.incruitview.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreference {
	private static final String PREF_NAME = "app_preference";
	private static final String KEY_DEFAULT_URL = "default_url";

	private SharedPreferences mPref;

	public AppPreference(Context context) {
		mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * "" until a URL is stored.
	 */
	public String getDefaultUrl() {
		return mPref.getString(KEY_DEFAULT_URL, "");
	}

	public void setDefaultUrl(String url) {
		mPref.edit().putString(KEY_DEFAULT_URL, url).apply();
	}
}
