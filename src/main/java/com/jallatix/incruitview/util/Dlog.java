package com.jallatix.incruitview.util;

import android.util.Log;

import com.jallatix.incruitview.BuildConfig;

/**
 * Debug log. Writes only in debug builds.
 */
public class Dlog {
	private static final String TAG = "Dlog";

	public static void e(String message) {
		if (BuildConfig.DEBUG) Log.e(TAG, message);
	}
}
