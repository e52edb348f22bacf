package com.jallatix.incruitview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.jallatix.incruitview.common.view.WebContainer;

import java.io.File;
import java.lang.reflect.Method;

/** What the host does around the app under Robolectric: the page's bridge calls, the camera app, waiting for answers. */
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

    /** The user taps record; the camera app answers with the video, or cancels when it is null. */
    public static Intent record(Activity screen, File video) {
        screen.findViewById(R.id.btn_record).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        shadowOf(screen).receiveResult(camera, video == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                video == null ? null : new Intent().setData(Uri.fromFile(video)));
        return camera;
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
