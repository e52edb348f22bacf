/*
 * Wraps a WebView beneath a thin horizontal progress bar in a vertical LinearLayout and passes
 * page events on to a single OnWebViewCatchListener. init builds both views, applies the
 * WebSettings, and installs MyWebViewClient, an anonymous WebChromeClient and the
 * JavascriptInterfaceBridge, which page script sees as appBridge. Navigation, page start and
 * finish, scroll direction and JSON messages from script all flow out through the listener. Every
 * callback that uses the listener checks it for null first, so events that arrive before
 * setOnWebViewCatchListener are either dropped or handled locally. The two scroll counters are
 * shared state, and only the scroll listener changes them.
 */
package com.jallatix.incruitview.common.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.jallatix.incruitview.preference.AppPreference;
import com.jallatix.incruitview.util.CommonUtils;
import com.jallatix.incruitview.util.Dlog;
import com.jallatix.incruitview.util.WebViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vertical container: the progress bar is added first and the WebView second, so the bar always
 * sits above the page.
 */
public class WebContainer extends LinearLayout {

    public static final String EXTRA_ID = "id";
    public static final String EXTRA_PWD = "pwd";

    private ProgressBar _pbar;
    private WebView _webview;
    private OnWebViewCatchListener _onWebViewCatchListener;
    private Context _context;
    private AppPreference m_AppPreference;
    private boolean mIsDebugMode = false;

    /**
     * Running scroll totals in pixels for the current direction. Each one is reset to 0 as soon as
     * the scroll reverses.
     */
    private int scrollDownDistance = 0;
    private int scrollUpDistance = 0;
    private float scrollOldY = 0;

    /**
     * Created with the Looper of the thread that builds the view. The bridge uses it to move
     * script calls onto that thread.
     */
    private final Handler mHandler = new Handler();

    public ProgressBar get_pbar() {
        return _pbar;
    }

    /**
     * Callbacks through which the host reacts to navigation, page lifecycle, scroll gestures and
     * bridge commands. startCam, setBaseUrl and reloadUrl are driven only by JSON sent from page
     * script.
     */
    public interface OnWebViewCatchListener {
        public void onUrlCatch(WebView view, String url);

        public void onStart(WebView view, String url);

        public void onFinished(WebView view, String url);

        public void startCam(String service, String svcno, String userno, String partseq, String userno_enc, String debug);

        public void setBaseUrl(String url, String debug);

        public void reloadUrl(String url, String debug);

        public void onSendMessage(String msg);

        public void camCallback(String message);

        public void onLoadResource(WebView view, String url);

        public void onShouldInterceptRequest(WebView view, WebResourceRequest request);

        public void onScrollUp(View v);

        public void onScrollDown(View v);
    }

    public void setOnWebViewCatchListener(OnWebViewCatchListener eventListener) {
        this._onWebViewCatchListener = eventListener;
    }

    public OnWebViewCatchListener getOnWebViewCatchListener() {
        return _onWebViewCatchListener;
    }

    public WebContainer(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    public WebContainer(Context context) {
        super(context);
        init(context);
    }

    public WebView getWebView() {
        return _webview;
    }

    /**
     * Both views are created inside their own try blocks. If the progress bar fails, the WebView
     * is still built. If the WebView fails, the method returns before any clients are attached.
     */
    protected void init(Context context) {
        setOrientation(VERTICAL);

        _context = context;
        m_AppPreference = new AppPreference(_context);

        try {
            // 프로그래스 바 생성
            _pbar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            _pbar.setMax(100);
            _pbar.setProgress(0);
            // Fixed 5-pixel height, so the bar stays a thin strip across the top.
            _pbar.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5));
            _pbar.setBackgroundColor(Color.parseColor("#dddddd"));
            _pbar.getProgressDrawable().setColorFilter(Color.parseColor("#fab40a"), PorterDuff.Mode.SRC_IN);
            addView(_pbar);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // 웹 뷰 생성
            _webview = new WebView(context);
            // Weight 1 makes the WebView take all the vertical space left below the bar.
            _webview.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            _webview.setFocusableInTouchMode(true);
            _webview.setClickable(true);
            _webview.setEnabled(true);
            _webview.setFocusable(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                _webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                // 디버그 빌드에서만 웹뷰 원격 디버깅 허용
                ApplicationInfo applicationInfo = _context.getApplicationInfo();
                // Remote debugging of web contents is switched on only when the installed app
                // carries FLAG_DEBUGGABLE.
                if (0 != (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE))
                    WebView.setWebContentsDebuggingEnabled(true);
            } else {
                _webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                _webview.setOnScrollChangeListener(new OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                        // getContentHeight is in CSS pixels, so it is multiplied by the scale to
                        // compare it with view pixels when checking for the bottom of the page.
                        int viewHeight = (int) Math.floor(_webview.getContentHeight() * _webview.getScale());
                        int currentHeight = _webview.getMeasuredHeight();
                        if (_webview.getScrollY() + currentHeight >= viewHeight) Dlog.e("THE ENDreached");

                        // Example with steps of 200, 200 and 150 px downward: scrollDownDistance
                        // becomes 200, 400 and then 550, so onScrollDown fires on the third step.
                        // It fires again on every further downward step until an upward move
                        // resets the total. A step with no movement counts as downward and adds 0.
                        if (scrollY >= oldScrollY) {
                            scrollDownDistance += (scrollY - oldScrollY);
                            scrollUpDistance = 0;
                            if (scrollDownDistance > 500) {
                                if (_onWebViewCatchListener != null) _onWebViewCatchListener.onScrollDown(v);
                            }
                        } else {
                            scrollUpDistance += (oldScrollY - scrollY);
                            scrollDownDistance = 0;
                            if (scrollUpDistance > 500) {
                                if (_onWebViewCatchListener != null) _onWebViewCatchListener.onScrollUp(v);
                            }
                        }

                    }
                });
            }

            WebSettings set = _webview.getSettings();
            String userAgentData = CommonUtils.getUserAgent(context);

            Dlog.e(userAgentData);

            // On Lollipop and later, HTTP subresources on HTTPS pages are always blocked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                set.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            // The string from CommonUtils is appended to the WebView's default agent instead of
            // replacing it, so servers still see the normal browser agent.
            set.setUserAgentString(_webview.getSettings().getUserAgentString() + userAgentData);//userAgent값 넣어줌.

            set.setJavaScriptEnabled(true);
            set.setJavaScriptCanOpenWindowsAutomatically(true);
            set.setBlockNetworkImage(false);
            set.setLoadsImagesAutomatically(true);
            set.setDomStorageEnabled(true);
            set.setDatabaseEnabled(true);
            String appCachePath = _context.getCacheDir().getAbsolutePath();
            Dlog.e("appCachePath :: " + appCachePath);
            set.setAppCacheEnabled(true);
            set.setAppCachePath("/data/data/" + _context.getPackageName() + "/cache");
            set.setAllowFileAccess(true);
            set.setCacheMode(WebSettings.LOAD_DEFAULT);
            set.setRenderPriority(WebSettings.RenderPriority.HIGH);
            set.setEnableSmoothTransition(true);
            set.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

            setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

            set.setSupportZoom(true);
            set.setUseWideViewPort(true);
            set.setLoadWithOverviewMode(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Guards every later call, since WebView construction may have thrown and left the field
        // null.
        if (_webview == null) return;

        // Exposes the bridge to page script as window.appBridge. Only its @JavascriptInterface
        // method sendMessage is callable from the page.
        _webview.addJavascriptInterface(new JavascriptInterfaceBridge(), "appBridge");
        _webview.setWebViewClient(new MyWebViewClient());
        _webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                try {
                    // The bar is shown again on the first progress event of each new load, because
                    // it was hidden at 100 by the previous one.
                    if (_pbar.getVisibility() == View.GONE) _pbar.setVisibility(View.VISIBLE);

                    _pbar.setProgress(progress);
                    if (progress == 100) _pbar.setVisibility(View.GONE);
                } catch (Exception e) {
                    _pbar.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }

            @Override
            public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                return super.onCreateWindow(webView, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
                Dlog.e("onJsAlert url :: " + url);
                Dlog.e("onJsAlert message :: " + message);
                // If an alert appears while the bar is still below its max of 100, the rest of the
                // page load is stopped.
                if (_pbar.getProgress() < _pbar.getMax()) _webview.stopLoading();

                try {
                    // The cast throws if the context is not an Activity. The catch then confirms
                    // the result, so the page's script is not left blocked.
                    if (!((Activity) context).isFinishing()) {
                        new AlertDialog.Builder(context).setTitle("").setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).setCancelable(false).create().show();
                    } else {
                        // A finishing activity cannot show a dialog, so the message is shown as a
                        // toast and confirmed at once.
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        result.confirm();
                    }
                } catch (Exception e) {
                    result.confirm();
                    e.printStackTrace();
                }

                // Returning true tells the WebView the app shows the dialog itself. Every path
                // above calls confirm, which lets the page's alert() return.
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // The page's confirm() returns true for OK and false for Cancel. Because the
                // dialog is not cancelable, one of the two buttons must be pressed.
                new AlertDialog.Builder(context).setTitle("").setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                }).setCancelable(false).create().show();

                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                Dlog.e("onReceivedTitle Title :: " + title);
                super.onReceivedTitle(view, title);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Dlog.e("");
                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            }

            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
                super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
            }

            @Override
            public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                super.onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota, quotaUpdater);
            }
        });

        addView(_webview);
    }

    /**
     * Inner class, so it reads the enclosing container's listener and mIsDebugMode directly.
     */
    public class MyWebViewClient extends WebViewClient {
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            // Resource loads reach the listener only when mIsDebugMode is set.
            if (mIsDebugMode) {
                if (_onWebViewCatchListener != null) _onWebViewCatchListener.onLoadResource(view, url);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The WebResourceRequest overload is reported only on Lollipop and later. The request
            // always continues through the default handling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mIsDebugMode) {
                    if (_onWebViewCatchListener != null) _onWebViewCatchListener.onShouldInterceptRequest(view, request);
                }
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only the request URL and the error description are passed to Dlog.e. The error is
            // otherwise left to the default handling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Dlog.e("request :: " + request.getUrl().toString());
                Dlog.e("error :: " + error.getDescription().toString());
            }
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            super.onFormResubmission(view, dontResend, resend);
        }

        /**
         * Always returns true, so the WebView never navigates by itself. With a listener, the
         * address passed through WebViewUtils.urlTuning goes to onUrlCatch, and the host decides
         * what to load. Without one, the untouched URL is loaded here directly.
         */
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            if (_onWebViewCatchListener != null) {
                String _url = WebViewUtils.urlTuning(url);

                _onWebViewCatchListener.onUrlCatch(view, _url);
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            // The dialog is built from _context, so it needs a context that can show windows.
            AlertDialog.Builder builder = new AlertDialog.Builder(_context);
            builder.setTitle("보안경고");
            builder.setMessage("사이트의 보안 인증서에 문제가 있습니다.");

            builder.setPositiveButton("계속", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Both buttons call handler.cancel(), so a page with a certificate error is
                    // not loaded past this dialog whichever button is pressed.
                    handler.cancel();
                }
            });

            // 아니요 버튼 처리
            builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });

            // 메시지 출력
            builder.setCancelable(false);
            builder.create().show();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Dlog.e("onPageStarted");
            // onStart and onFinished bracket each page load for the host, which can use them
            // alongside the progress bar.
            if (_onWebViewCatchListener != null) _onWebViewCatchListener.onStart(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Dlog.e("onPageFinished");
            if (_onWebViewCatchListener != null) _onWebViewCatchListener.onFinished(view, url);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            Dlog.e("doUpdateVisitedHistory");
            super.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    private class JavascriptInterfaceBridge {
        @JavascriptInterface
        public void sendMessage(final String sendData) {
            Dlog.e("sendData : " + sendData);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_onWebViewCatchListener != null) {
                        String action;
                        try {
                            JSONObject jobj = new JSONObject(sendData);
                            action = jobj.getString("action");

                            // Dispatches on the exact string in "action", which is case-sensitive,
                            // so "setbaseUrl" must be spelled that way. Unknown actions are
                            // ignored. Every named key is required: for example,
                            // {"action":"reloadUrl","url":"x"} without "debug" throws
                            // JSONException, and nothing is dispatched.
                            if (action.equals("startCam")) {
                                String service = jobj.getString("service");
                                String svcno = jobj.getString("svcno");
                                String userno = jobj.getString("userno");
                                String partseq = jobj.getString("partseq");
                                String userno_enc = jobj.getString("userno_enc");
                                String debug = jobj.getString("debug");
                                _onWebViewCatchListener.startCam(service, svcno, userno, partseq, userno_enc, debug);
                            } else if (action.equals("reloadUrl")) {
                                String url = jobj.getString("url");
                                String debug = jobj.getString("debug");
                                _onWebViewCatchListener.reloadUrl(url, debug);
                            } else if (action.equals("setbaseUrl")) {
                                String url = jobj.getString("url");
                                String debug = jobj.getString("debug");
                                _onWebViewCatchListener.setBaseUrl(url, debug);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }
}
