package com.jallatix.incruitview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jallatix.incruitview.common.view.WebContainer;

import java.lang.reflect.Method;

/** What the host does around the app under Robolectric: the page's bridge calls and waiting for answers. */
public class TestHost {

    public static WebView webView(Activity main) {
        ViewGroup holder = main.findViewById(R.id.main_mWebView);
        return ((WebContainer) holder.getChildAt(0)).getWebView();
    }

    /** The page calls appBridge.sendMessage(json). */
    public static void send(Activity main, String json) throws Exception {
        Object bridge = shadowOf(webView(main)).getJavascriptInterface("appBridge");
        Method sendMessage = bridge.getClass().getMethod("sendMessage", String.class);
        sendMessage.setAccessible(true);
        sendMessage.invoke(bridge, json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until a background thread posts to the main thread, then runs what it posted. */
    public static void awaitPost() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("nothing was posted to the main thread", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
