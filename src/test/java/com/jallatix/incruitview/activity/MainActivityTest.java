/*
 * Checks how MainActivity hosts the web page under Robolectric. It covers what the WebView is
 * configured with and loads on start, and how cookies drive the login flags. It also covers how
 * page events become native dialogs, and how bridge actions and teardown affect the WebView. Each
 * test builds a fresh activity and inspects its WebView through the shadow and TestHost.
 * CookieManager and Constants.IS_WEBVIEW_LOGIN are process-wide, so a test sets them before
 * creating the activity.
 */
package com.jallatix.incruitview.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jallatix.incruitview.R;
import com.jallatix.incruitview.TestHost;
import com.jallatix.incruitview.constant.Constants;
import com.jallatix.incruitview.util.CommonUtils;
import com.jallatix.incruitview.util.SecurityUtils;
import com.jallatix.incruitview.util.WebViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL a fresh activity loads when no base URL has been stored.
     */
    private static final String MAIN = Constants.MapiURL.MAPI_INCRUITVIEW_MAIN;

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startLoadsMainPageWithAsidCookieUserAgentAndBridge() throws Exception {
        MainActivity main = start();
        WebView webView = TestHost.webView(main);
        assertEquals(MAIN, shadowOf(webView).getLastLoadedUrl());
        // encryptASID gives the same output for the same input, so the cookie value can be
        // recomputed from the device UUID and compared.
        String asid = WebViewUtils.webLoginCookiesParser(CookieManager.getInstance().getCookie(Constants.MapiURL.DOMAIN), "ASID");
        assertEquals(SecurityUtils.encryptASID(SecurityUtils.getDeviceUUID(main)), asid);
        // The app's part is appended to the WebView's own agent, so only the end is compared.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(CommonUtils.getUserAgent(main)));
        assertNotNull(shadowOf(webView).getJavascriptInterface("appBridge"));
        // HTTP subresources must be blocked on the HTTPS page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

        View intro = main.findViewById(R.id.iv_intro);
        assertEquals(View.VISIBLE, intro.getVisibility());
        // The intro image hides only when the page-finished callback runs. Robolectric loads no
        // page, so the callback is called here directly.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, MAIN);
        assertEquals(View.GONE, intro.getVisibility());
    }

    @Test
    public void resumeWithoutMemNoCookieClearsLoginState() {
        // The static flag and the cookie are set before creation, so the activity starts logged
        // in.
        Constants.IS_WEBVIEW_LOGIN = true;
        CookieManager.getInstance().setCookie(Constants.MapiURL.DOMAIN, "MemNo=77");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Constants.IS_WEBVIEW_LOGIN && controller.get().IS_GET_LOGIN_STATE);

        // Clearing all cookies removes MemNo. The next resume must then drop both the static flag
        // and the activity's own flag.
        CookieManager.getInstance().removeAllCookies(null);
        controller.pause().resume();
        assertFalse(Constants.IS_WEBVIEW_LOGIN);
        assertFalse(controller.get().IS_GET_LOGIN_STATE);
    }

    @Test
    public void followedLinkLoadsInSameWebView() {
        WebView webView = TestHost.webView(start());
        // The URL has surrounding spaces, and the expected load is the trimmed URL in the same
        // WebView.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, " https://localhost:8443/jobs ");
        assertEquals("https://localhost:8443/jobs", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void alertConfirmAndSslErrorAnswerThroughNativeDialogs() {
        WebView webView = TestHost.webView(start());
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Three separate results track the alert and the two confirm answers; the callbacks do
        // nothing.
        JsResult alert = new JsResult(result -> { }), cancelled = new JsResult(result -> { }), confirmed = new JsResult(result -> { });
        chrome.onJsAlert(webView, MAIN, "saved", alert);
        press(DialogInterface.BUTTON_POSITIVE);
        chrome.onJsConfirm(webView, MAIN, "delete?", cancelled);
        press(DialogInterface.BUTTON_NEGATIVE);
        chrome.onJsConfirm(webView, MAIN, "delete?", confirmed);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(alert.getResult());
        // Negative on a confirm cancels its JsResult; positive confirms it.
        assertTrue(shadowOf(cancelled).wasCancelled());
        assertTrue(confirmed.getResult() && !shadowOf(confirmed).wasCancelled());
        chrome.onJsConfirm(webView, MAIN, "leave?", new JsResult(result -> { }));
        // Back must not close an open confirm, because an unanswered JsResult leaves the page's
        // confirm call waiting.
        assertTrue("back must not dismiss a confirm unanswered", stillOpenAfterBack());

        final List<Boolean> answers = new ArrayList<>();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Records each handler call in order: true for proceed, false for cancel.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answers.add(true); }
            @Override public void cancel() { answers.add(false); }
        };
        client.onReceivedSslError(webView, handler, null);
        // Negative cancels the first error.
        press(DialogInterface.BUTTON_NEGATIVE);
        client.onReceivedSslError(webView, handler, null);
        // The second dialog also ignores back. Then even its positive button must cancel, which
        // gives two false answers.
        assertTrue(stillOpenAfterBack());
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals("an invalid certificate is never accepted", Arrays.asList(false, false), answers);
    }

    /**
     * Sends back to the latest dialog and reports whether it still shows.
     */
    private static boolean stillOpenAfterBack() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.onBackPressed();
        return dialog.isShowing();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idles the main looper so that work posted by the click handler runs before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageActionsReloadUrlAndStoreBaseUrlForNextStart() throws Exception {
        MainActivity main = start();
        // reloadUrl loads the given URL in the current WebView at once.
        TestHost.send(main, "{\"action\":\"reloadUrl\",\"url\":\"https://localhost:8443/reloaded\",\"debug\":\"N\"}");
        assertEquals("https://localhost:8443/reloaded", shadowOf(TestHost.webView(main)).getLastLoadedUrl());

        TestHost.send(main, "{\"action\":\"setbaseUrl\",\"url\":\"https://localhost:8443/base\",\"debug\":\"N\"}");
        // setbaseUrl stores the URL, so an activity started afterwards loads it instead of MAIN.
        assertEquals("https://localhost:8443/base", shadowOf(TestHost.webView(start())).getLastLoadedUrl());
    }

    @Test
    public void backClosesScreenAndFinishingDestroysWebView() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = TestHost.webView(controller.get());
        // Back on a freshly started screen finishes it.
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // Destroying the activity detaches the WebView from its container and destroys it.
        assertEquals(null, webView.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}
