/*
 * Hosts the main web page inside the inherited web container and bridges calls from that page to
 * the native interview camera screen. On creation it encrypts the device UUID and passes it to
 * WebViewUtils.setCookieASID. It then loads the saved default URL, or the built-in main URL when
 * none is saved. A startCam call stores the encoded user number and part sequence and sends a GET
 * lookup for interview info. On success it launches InterviewActivity with the response, and any
 * string the activity returns under "result" is handed to camCallback on the container's catch
 * listener.
 */
package com.jallatix.incruitview.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jallatix.incruitview.R;
import com.jallatix.incruitview.constant.Constants;
import com.jallatix.incruitview.util.Dlog;
import com.jallatix.incruitview.util.SecurityUtils;
import com.jallatix.incruitview.util.WebViewUtils;

public class MainActivity extends BaseWebViewActivity implements View.OnClickListener {

    // ====================================================================================================================
    // 			CLASS VARIABLE
    // ====================================================================================================================
    private static final int INTERVIEW_INFO_REQUEST = 1000;

    /**
     * Layout from activity_main that receives the inherited mWebContainer as its child before any
     * URL is loaded into it.
     */
    private LinearLayout mWebViewLayout;
    private ImageView iv_intro;

    /**
     * Both fields are kept from the latest startCam call because reqStartCam runs later, in the
     * network callback, and needs them for the camera intent; a second startCam before the answer
     * arrives overwrites them.
     */
    private String user_no_enco = "";
    private String partSeq = "";

    // ====================================================================================================================
    // 			ACTIVITY LIFE CYCLE
    // ====================================================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Runs before initView, so the ASID step is finished before the first page load is
        // started.
        init();

        initView();
    }



    // ====================================================================================================================
    // 			INIT FUNCTION
    // ====================================================================================================================
    /**
     *
     *   INIT
     *
     * */
    private void init(){
        // Set cookie for WebView
        String asid = SecurityUtils.getDeviceUUID(MainActivity.this);
        // If encryption or setCookieASID throws, the error is only printed and startup continues
        // to load the page.
        try {
            asid = SecurityUtils.encryptASID(asid);
            WebViewUtils.setCookieASID(asid);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     *
     *   INIT VIEW
     *
     * */
    private void initView(){
        mWebViewLayout = findViewById(R.id.main_mWebView);
        mWebViewLayout.addView(mWebContainer);

        iv_intro = findViewById(R.id.iv_intro);

        // Webview
        Dlog.e("appPre DefaultUrl : " + mAppPreference.getDefaultUrl());
        // An empty saved URL falls back to the built-in main URL; once setBaseUrl has stored a
        // value, later launches load that value instead.
        if(mAppPreference.getDefaultUrl().equals("")){
            mWebContainer.getWebView().loadUrl(Constants.MapiURL.MAPI_INCRUITVIEW_MAIN);
        }else{
        	mWebContainer.getWebView().loadUrl(mAppPreference.getDefaultUrl());
        }

        mWebContainer.getWebView().clearCache(true);
        mWebContainer.getWebView().clearHistory();
    }

    // ====================================================================================================================
    // 			OVERRIDE FUNCTION
    // ====================================================================================================================
    @Override
    public void startCam(String service, String svcno, String userno, String partSeq, String user_no_enco, String debug) {
        super.startCam(service, svcno, userno, partSeq, user_no_enco, debug);
        Dlog.e("main startCam :: service : " + service + ", svcno : " + svcno + ", userno : " + userno + ", partseq : " + partSeq + ", userno_enco : " + user_no_enco + ", debug : " + debug);

        // These two are not part of the lookup request but are needed afterwards, when the camera
        // screen is opened.
        this.user_no_enco = user_no_enco;
        this.partSeq = partSeq;

        // service, svcno, userno and partSeq fill the lookup URL template in that order;
        // user_no_enco and debug are not sent.
        String url = String.format(Constants.MapiURL.MAPI_INTERVIEW_INFO_LOOKUP_GET, service, svcno, userno, partSeq);
        Dlog.e("url : " + url);

        // OnRequestSuccess matches on INTERVIEW_INFO_REQUEST to know this answer should open the
        // camera screen.
        mNetworkManager.requestGet(INTERVIEW_INFO_REQUEST, url, false);
    }


    @Override
    public void setBaseUrl(String url, String debug) {
        super.setBaseUrl(url, debug);
        Dlog.e("main setBaseUrl :: url : " + url + ", debug : " + debug);
        // Only persists the URL for the next launch's initView; the page currently shown is not
        // reloaded here.
        mAppPreference.setDefaultUrl(url);
    }

    @Override
    public void reloadUrl(String url, String debug) {
        super.reloadUrl(url, debug);
        Dlog.e("main reloadUrl :: url : " + url + ", debug : " + debug);
        mWebContainer.getWebView().loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        // No view id has a case, so every click falls to default and does nothing.
        switch (v.getId()){
            default:
                break;
        }
    }

    @Override
    public void onFinished(WebView view, String url) {
        super.onFinished(view, url);
        Dlog.e("main onFinished");

        // The intro image covers the web view until the first page finishes; on later page loads
        // it is already gone, so this has no further effect.
        iv_intro.setVisibility(View.GONE);
    }

    // ====================================================================================================================
    // 			CALL BACK METHOD
    // ====================================================================================================================
    @Override
    public void OnRequestSuccess(int requestCode, String result) {
        Dlog.e("requestCode : " + requestCode + ", result : " + result);
        // Answers carrying any other request code are only logged.
        if(requestCode == INTERVIEW_INFO_REQUEST){
            reqStartCam(result);
        }
    }

    @Override
    public void OnRequestFail(int requestCode, int errorCode, String message) {
        // Failures are only logged, so a failed interview lookup leaves the page as it is and no
        // camera screen opens.
        Dlog.e("requestCode : " + requestCode + ", errorCode : " + errorCode + ", message : " + message);
    }

    @Override
    public void onUrlCatch(WebView view, String url) {
        super.onUrlCatch(view, url);
        Dlog.e("url : " + url);
        // Each caught URL is loaded into the same WebView that reported it.
        view.loadUrl(url);
    }

    @Override
    public void camCallback(String data) {
        super.camCallback(data);
        Dlog.e("data : " + data);
        // The returned data is only logged; the page is reloaded, for example so it can fetch the
        // updated interview state itself.
        mWebContainer.getWebView().reload();
    }

    @Override
    public void OnProgressPercentage(int percentage) {
        super.OnProgressPercentage(percentage);
    }


    // ====================================================================================================================
    // 			AGENT AREA
    // ====================================================================================================================
    private void reqStartCam(String questionInfo){
        Intent camIntent = new Intent(mContext, InterviewActivity.class);
        // The raw lookup response body is passed unparsed as question_info; request code 0 is the
        // value onActivityResult checks for.
        camIntent.putExtra("question_info", questionInfo);
        camIntent.putExtra("user_no_enco", user_no_enco);
        camIntent.putExtra("part_seq", partSeq);
        startActivityForResult(camIntent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Dlog.e("requestCode : "+requestCode + ", resultCode : " + resultCode + ", data : " + data);
        // Only request code 0 with a "result" extra is forwarded, so a camera screen closed
        // without data sends nothing back to the page.
        if(requestCode == 0 && data != null && data.hasExtra("result")){
            String result = data.getStringExtra("result");
            Dlog.e("result : " + result);
            mWebContainer.getOnWebViewCatchListener().camCallback(result);
        }
    }


}
