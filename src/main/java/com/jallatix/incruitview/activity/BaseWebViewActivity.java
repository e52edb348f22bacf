/*
 * Hosts a WebContainer that fills its parent layout and registers this activity as its listener.
 * The activity keeps the WebView cookie store in step with its own lifecycle. Below Lollipop, the
 * legacy CookieSyncManager is created in onCreate, started on resume, stopped on pause and synced
 * after each page load; newer platforms enable cookies and flush after each page load instead. On
 * each resume the MemNo cookie is checked, and the login flags are cleared when it is missing.
 * Most listener callbacks only log or are empty.
 */
package com.jallatix.incruitview.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.jallatix.incruitview.common.view.WebContainer;
import com.jallatix.incruitview.constant.Constants;
import com.jallatix.incruitview.util.Dlog;
import com.jallatix.incruitview.util.StringUtils;
import com.jallatix.incruitview.util.WebViewUtils;

/**
 * 웹뷰를 담는 기본 액티비티. WebContainer 이벤트를 받아 로그를 남기고 쿠키 동기화를 처리한다.
 */
public class BaseWebViewActivity extends BaseActivity implements WebContainer.OnWebViewCatchListener {

	protected WebContainer mWebContainer;
	protected WebViewUtils mWebViewUtils;
	/**
	 * Copied from Constants.IS_WEBVIEW_LOGIN in onCreate and cleared together with it in onResume.
	 */
	protected boolean IS_GET_LOGIN_STATE = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebContainer = new WebContainer(mContext);
		mWebContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		mWebContainer.setOnWebViewCatchListener(this);
		mWebViewUtils = new WebViewUtils(mContext, mWebContainer);
		IS_GET_LOGIN_STATE = Constants.IS_WEBVIEW_LOGIN;

		// The CookieSyncManager instance must exist before onResume and onPause call getInstance,
		// so it is created here on older versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.createInstance(this);
		} else {
			WebViewUtils.cookieManager.setAcceptCookie(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) CookieSyncManager.getInstance().startSync();

		String cookies = StringUtils.nvl(WebViewUtils.getCookie());
		Dlog.e("cookies : " + cookies);
		// isLogin is dereferenced below, so the parser must not return null; only the exact result
		// "ERROR" counts as logged out, and any other value leaves both flags as they were.
		String isLogin = WebViewUtils.webLoginCookiesParser(cookies, "MemNo");
		Dlog.e("MemNo cookie parse : " + isLogin);
		// 로그인 쿠키가 없으면 로그인 상태 해제
		if (isLogin.equals("ERROR")) {
			Constants.IS_WEBVIEW_LOGIN = false;
			IS_GET_LOGIN_STATE = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onUrlCatch(WebView webview, String url) {
		Dlog.e(url);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Teardown runs only when the activity is really finishing; the WebView reference is taken
		// before removeAllViews detaches it, and destroy comes last.
		if (isFinishing()) {
			WebView webView = mWebContainer.getWebView();

			mWebContainer.removeAllViews();
			webView.clearHistory();
			webView.destroy();
		}
	}

	/**
	 * loading start
	 */
	@Override
	public void onStart(WebView view, String url) {
		Dlog.e(url);
	}

	@Override
	public void onShouldInterceptRequest(WebView view, WebResourceRequest request) {
		Dlog.e("onShouldInterceptRequest");
	}

	/**
	 * loading finished
	 */
	@Override
	public void onFinished(WebView view, String url) {
		Dlog.e(url);

		// Persists cookies set during this page load so the next onResume reads them.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) CookieSyncManager.getInstance().sync();
		else CookieManager.getInstance().flush();
	}

	/**
	 * @param sendData JavaScript -> Native
	 */
	@Override
	public void onSendMessage(String sendData) {
		Dlog.e("sendData :: " + sendData);
	}

	@Override
	public void camCallback(String message) {
	}

	@Override
	public void onLoadResource(WebView view, String url) {
	}

	@Override
	public void reloadUrl(String url, String debug) {
	}

	@Override
	public void setBaseUrl(String url, String debug) {
	}

	@Override
	public void startCam(String service, String svcno, String userno, String partseq, String userno_enc, String debug) {
	}

	@Override
	public void onScrollUp(View view) {
	}

	@Override
	public void onScrollDown(View view) {
	}

	@Override
	public void onBackPressed() {
		Dlog.e(mContext.getClass().toString());
		// Back always closes the activity rather than stepping back through WebView history.
		finish();
	}
}
