package com.jallatix.incruitview.util;

import android.content.Context;

import com.jallatix.incruitview.BuildConfig;

public class CommonUtils {
	/**
	 * The app's part of the user agent, appended to the WebView's own.
	 */
	public static String getUserAgent(Context context) {
		return " " + BuildConfig.APPLICATION_ID + "/" + BuildConfig.VERSION_NAME;
	}
}
