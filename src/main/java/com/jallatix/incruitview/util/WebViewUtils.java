package com.jallatix.incruitview.util;

import android.content.Context;
import android.webkit.CookieManager;

import com.jallatix.incruitview.common.view.WebContainer;
import com.jallatix.incruitview.constant.Constants;

public class WebViewUtils {
	public static CookieManager cookieManager;

	public WebViewUtils(Context context, WebContainer webContainer) {
		cookieManager = CookieManager.getInstance();
	}

	/**
	 * Cookies of the app's domain.
	 */
	public static String getCookie() {
		return cookieManager.getCookie(Constants.MapiURL.DOMAIN);
	}

	/**
	 * The value of the named cookie, or "ERROR" when it is absent.
	 */
	public static String webLoginCookiesParser(String cookies, String name) {
		for (String cookie : cookies.split(";")) {
			String[] pair = cookie.trim().split("=", 2);
			if (pair.length == 2 && pair[0].equals(name)) return pair[1];
		}
		return "ERROR";
	}

	public static void setCookieASID(String asid) {
		cookieManager.setCookie(Constants.MapiURL.DOMAIN, "ASID=" + asid);
	}

	/**
	 * The URL to load: null-safe and trimmed.
	 */
	public static String urlTuning(String url) {
		return StringUtils.nvl(url).trim();
	}
}
