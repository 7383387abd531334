/*
 * Shows one full-screen ad page in a WebView and passes what the page reports back to the service
 * as local broadcasts. onCreate reads the ad type and calling package from the launching intent,
 * builds the page address from the base URL plus an adType query, sets up the WebView and loads
 * the page. The page calls the AdsJsBridge methods under the name gmApi. adStatus and rewardEarned
 * turn those calls into ADS_SERVICE_CALLBACK intents, and adStatus or closeWebview ends the
 * activity. The bridge reads the broadcast manager field on every call, and onCreate sets that
 * field as its last step.
 */
package gg.ralvolin.ads.service;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

public class AdsActivity extends Activity {

    private static final String logTag = AdsActivity.class.getSimpleName();

    private WebView webView;
    private LinearLayout progressLayout;
    /**
     * Full page address. It is also the reference host that decides which links stay inside the
     * WebView.
     */
    String adUrl;
    String adType;
    LocalBroadcastManager broadcastManager;
    /**
     * Calling app's package, taken from the pkgName extra the service adds. getAppInfo hands it to
     * the page.
     */
    private String packageName;

    /**
     * Because super is not called, back never finishes the activity, so the ad ends only through
     * the page's bridge calls (adStatus or closeWebview).
     */
    @Override
    public void onBackPressed() {
        // back navigation is ignored
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Must come before setContentView, which fixes the window's features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_webview);
        webView = findViewById(R.id.webView);
        progressLayout = findViewById(R.id.progressBarLayout);
        adType = getIntent().getStringExtra("adType");
        packageName = getIntent().getStringExtra("pkgName");

        // Example: with adType "rewarded" this becomes the base URL followed by
        // "?adType=rewarded". A missing extra turns the query value into the text null.
        adUrl = AdsUtils.getBaseUrl(this) + "?adType="+adType;
        configureWebView();
        webView.loadUrl(adUrl);
        // The bridge's adStatus and rewardEarned send through this manager. The service registers
        // its receiver on the same process-wide instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private void configureWebView() {
        // Remote inspection of the page is on only for builds marked debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished can fire before the page is fully loaded. The WebView stays
                // hidden behind the progress layout until a finish arrives with progress at 100.
                if(view.getProgress() == 100){
                    webView.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);

                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Load errors are only logged. No callback reaches the service, so a page that
                // never loads leaves the service's timeout to reset the ad state.
                Log.e(logTag, "onReceivedError() called with: view = [" + view + "], request = [" + request.getUrl().toString() + "], error = [" + error.getDescription() + "]");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default handling cancels the failing request, and this override only adds a
                // log line.
                super.onReceivedSslError(view, handler, error);
                Log.e(logTag, "onReceivedSslError() called with: view = [" + view + "], handler = [" + handler + "], error = [" + error + "]");
            }

            // Returning true always stops the WebView's own handling. Same-host links are then
            // loaded explicitly in this view, so they keep the gmApi bridge, and any other host
            // goes to an outside app through ACTION_VIEW. If no app can handle it, the tap is
            // logged and nothing else happens.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // only the ad page's own host is loaded here, with the gmApi bridge; other links open outside
                if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(adUrl).getHost())) {
                    view.loadUrl(url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        Log.e(logTag, "No app to open " + url);
                    }
                }
                return true;
            }

        });

        // Registered inside configureWebView, which onCreate runs before loadUrl, so the first
        // page load already sees the gmApi object.
        webView.addJavascriptInterface(new AdsJsBridge(this), "gmApi");

        webView.clearFormData();
        // This color shows wherever the page has not yet drawn.
        webView.setBackgroundColor(Color.parseColor("#21243B"));
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on, because the page reaches gmApi only through script.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLightTouchEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSaveFormData(false);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        // Each load fetches the page again rather than using a cached copy.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private static class AdsJsBridge {
        AdsActivity activity;

        AdsJsBridge(AdsActivity activity) {
            this.activity = activity;
        }


        /**
         * Maps the page's status into the service's message names. Messages are matched without
         * regard to case, but adType must match exactly. Example: ("rewarded", "visible") sends
         * msgType adStatus with value visible and keeps the activity open. ("interstitial",
         * "adFailed") sends interstitialAdLoadFailed with the text in "value" and finishes. An
         * unknown adType sends nothing and still finishes.
         */
        @JavascriptInterface
        public void adStatus(String adType, String msg) {
            Intent intent = AdsUtils.createCallbackIntent();
            // Only a "visible" message clears this flag, because the ad then stays on screen until
            // a later dismiss or failure.
            boolean finish = true;
            String msgType;

            switch (adType) {
                case "rewarded":
                    if(msg.equalsIgnoreCase("visible")){
                        msgType = "adStatus";
                        intent.putExtra("msgType", msgType);
                        intent.putExtra("value", "visible");
                        finish = false;
                    }
                    else if (msg.equalsIgnoreCase("dismiss")) {
                        msgType = "adStatus";
                        intent.putExtra("msgType", msgType);
                        intent.putExtra("value", "dismissed");
                    } else if( msg.equalsIgnoreCase("adFailed")) {
                        msgType = "adFailed";
                        intent.putExtra("msgType", msgType);
                        // The rewarded failure text goes under "error", which is the extra the
                        // service's adFailed case reads.
                        intent.putExtra("error", "An error occurred");
                    } else {
                        Log.e(logTag, "gmApi adStatus: Invalid message: " + msg);
                    }
                    // The intent is sent even after an unknown message. It then has no msgType,
                    // and the service's receiver drops it.
                    activity.broadcastManager.sendBroadcast(intent);
                    break;

                case "interstitial":
                    if(msg.equalsIgnoreCase("visible")){
                        msgType = "interstitialAdStatus";
                        intent.putExtra("msgType", msgType);
                        intent.putExtra("value", "visible");
                        finish = false;
                    }
                    else if (msg.equalsIgnoreCase("dismiss")) {
                        msgType = "interstitialAdStatus";
                        intent.putExtra("msgType", msgType);
                        // Interstitial dismiss sends "dismiss" rather than "dismissed". The
                        // service treats any value other than "visible" as a dismissal.
                        intent.putExtra("value", "dismiss");
                    } else if( msg.equalsIgnoreCase("adFailed")) {
                        msgType = "interstitialAdLoadFailed";
                        intent.putExtra("msgType", msgType);
                        // Interstitial failures put their text under "value", matching what the
                        // service's interstitialAdLoadFailed case reads.
                        intent.putExtra("value", "An error occurred");
                    } else {
                        Log.e(logTag, "gmApi adStatus: Invalid message: " + msg);
                    }
                    activity.broadcastManager.sendBroadcast(intent);
                    break;

                default:
                    Log.d(logTag, "Invalid adType:" + adType);
                    break;
            }
            // Runs after the broadcast, so the service hears the status before the activity goes
            // away.
            if(finish) closeWebview();
        }
        @JavascriptInterface
        public void closeWebview() {
            activity.finish();
        }

        @JavascriptInterface
        public String getAppInfo() {
            JSONObject json = new JSONObject();
            try {
                json.put("packageName", this.activity.packageName);
                json.put("tag", "appPlayer");
            } catch (Exception e) {
                Log.e(logTag, "Exception while creating appInfo Json:" + e.getMessage());
            }
            String appInfo = json.toString();
            Log.d(logTag, "gmAPI getAppInfo returning " + appInfo);
            return appInfo;
        }

        @JavascriptInterface
        public void rewardEarned() {
            Intent intent = AdsUtils.createCallbackIntent();
            intent.putExtra("msgType", "rewardEarned");
            activity.broadcastManager.sendBroadcast(intent);
        }
    }
}
