/*
 * Stand-in for the Android host, for the page in the WebView and for the phone's camera app, none
 * of which run here. Robolectric creates MainActivity as Android would, against stubs/ApiServer, and
 * this prints the URL the WebView loaded and the cookies the app set. Then it plays the steps of the
 * file -Dpage (one a line, as in stubs/page-example.txt), prints what the app did, starts the screen
 * the app asks for, and answers each recording with the video file -Dvideo. Started as in README.md.
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.jallatix.incruitview.R;
import com.jallatix.incruitview.TestHost;
import com.jallatix.incruitview.activity.InterviewActivity;
import com.jallatix.incruitview.activity.MainActivity;
import com.jallatix.incruitview.constant.Constants;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Drives MainActivity under Robolectric against a local HTTPS server whose uploads land in
 * target/uploads, and prints what the app shows or loads after each scripted step. Steps share the
 * activity controller and the last JsResult, so a "press" step acts on whatever dialog and result
 * the preceding alert, confirm or sslerror step left behind. A "bridge" step containing startCam
 * runs the interview screen question by question until it finishes or an upload fails, then hands
 * its result back to MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private ActivityController<MainActivity> controller;
    private JsResult jsResult;

    @Test
    public void start() throws Exception {
        Path uploads = Files.createDirectories(Paths.get("target/uploads"));
        HttpsServer server = ApiServer.start(uploads);
        try {
            launch();
            String page = System.getProperty("page");
            for (String step : page == null ? new String[0] : Files.readAllLines(Paths.get(page)).toArray(new String[0])) {
                if (!step.isEmpty() && !step.startsWith("#")) play(step, uploads);
            }
        } finally {
            server.stop(0);
        }
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        print("loaded: " + shadowOf(TestHost.webView(controller.get())).getLastLoadedUrl());
        print("cookies: " + CookieManager.getInstance().getCookie(Constants.MapiURL.DOMAIN));
        printIntro(controller.get());
    }

    private static void printIntro(MainActivity main) {
        print("intro image shown: " + (main.findViewById(R.id.iv_intro).getVisibility() == View.VISIBLE));
    }

    private void play(String step, Path uploads) throws Exception {
        print("> " + step);
        MainActivity main = controller.get();
        String arg = step.contains(" ") ? step.substring(step.indexOf(' ') + 1) : "";
        WebView web = TestHost.webView(main);
        String url = shadowOf(web).getLastLoadedUrl();
        switch (step.split(" ")[0]) {
            case "start":
                launch();
                return;
            case "cookie":
                CookieManager.getInstance().setCookie(Constants.MapiURL.DOMAIN, arg);
                return;
            case "resume":
                controller.pause().resume();
                print("cookies: " + CookieManager.getInstance().getCookie(Constants.MapiURL.DOMAIN) + "; logged in: " + Constants.IS_WEBVIEW_LOGIN);
                return;
            case "finished":
                shadowOf(web).getWebViewClient().onPageFinished(web, url);
                printIntro(main);
                return;
            case "link":
                shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, arg);
                break;
            case "alert":
            case "confirm":
                // The receiver ignores the outcome, unlike a real WebView, where confirming or
                // cancelling a JsResult passes the answer back to the page's script; here the
                // answer is read later from the shadow instead.
                jsResult = new JsResult(result -> { });
                if (step.startsWith("alert")) shadowOf(web).getWebChromeClient().onJsAlert(web, url, arg, jsResult);
                else shadowOf(web).getWebChromeClient().onJsConfirm(web, url, arg, jsResult);
                print("dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
                return;
            case "sslerror":
                jsResult = null;
                // These handlers only print, unlike Android's SslErrorHandler, whose proceed lets
                // the page load continue and whose cancel stops it.
                shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
                    @Override public void proceed() { print("ssl error: proceed"); }
                    @Override public void cancel() { print("ssl error: cancel"); }
                }, null);
                print("dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
                return;
            case "press":
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                if (arg.equals("back")) dialog.onBackPressed();
                else dialog.getButton(arg.equals("ok") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                if (jsResult != null) print("page gets: " + (shadowOf(jsResult).wasCancelled() ? "cancel" : jsResult.getResult() ? "ok" : "nothing"));
                print("dialog open: " + dialog.isShowing());
                return;
            case "bridge":
                TestHost.send(main, arg);
                if (arg.contains("\"startCam\"")) {
                    TestHost.awaitPost();
                    interview(main, uploads);
                }
                break;
            case "back":
                main.onBackPressed();
                controller.pause().stop().destroy();
                print("finished: " + main.isFinishing() + ", WebView detached: " + (web.getParent() == null) + ", destroyed: " + shadowOf(web).wasDestroyCalled());
                return;
        }
        print("loaded: " + shadowOf(web).getLastLoadedUrl());
    }

    private void interview(MainActivity main, Path uploads) throws Exception {
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        if (started == null) {
            print("no screen opened");
            return;
        }
        print("opens " + started.intent.getComponent().getShortClassName() + " with " + started.intent.getExtras());
        InterviewActivity screen = Robolectric.buildActivity(InterviewActivity.class, started.intent).setup().get();
        File video = new File(System.getProperty("video", "no video given"));
        while (!screen.isFinishing()) {
            String number = TestHost.text(screen, R.id.tv_number);
            print("question " + number + ": " + TestHost.text(screen, R.id.tv_question) + " (" + TestHost.text(screen, R.id.tv_time) + ")");
            Intent camera = TestHost.record(screen, video);
            print("camera: " + camera.getAction() + ", limit " + camera.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0) + " s; returns " + video);
            String status = "";
            String failed = screen.getString(R.string.upload_fail);
            while (!screen.isFinishing() && number.equals(TestHost.text(screen, R.id.tv_number)) && !status.equals(failed)) {
                TestHost.awaitPost();
                String now = TestHost.text(screen, R.id.tv_status);
                if (!now.isEmpty() && !now.equals(status)) print("status: " + (status = now));
            }
            if (status.equals(failed)) return;
        }
        try (Stream<Path> stored = Files.list(uploads)) {
            stored.sorted().forEach(file -> print("server holds: " + file + " (" + file.toFile().length() + " bytes)"));
        }
        Intent result = shadowOf(screen).getResultIntent();
        print("result: " + (result == null ? null : result.getStringExtra("result")));
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), result);
        print("page reloads: " + shadowOf(TestHost.webView(main)).getReloadInvocations());
    }

    private static void print(String line) {
        System.out.println("[app] " + line);
    }
}
