/*
 * Shows a web page in a WebView, titled in the action bar, with the URL and title taken from the
 * starting intent's extras. A chrome client drives a progress bar, and a page client watches for
 * load errors. On a connection, timeout or host-lookup error the load stops and an inline error
 * page replaces the content, but only while the activity is resumed. A missing or empty URL shows
 * the same error page at once.
 */
package com.aldedor.valterex;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.aldedor.valterex.common.BaseActionBarActivity;

public class WebViewActivity extends BaseActionBarActivity {

    public static final String EXTRA_URL = "EXTRA_URL";
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    /**
     * True between onResume and onPause. While paused, a matching error only stops the load and no
     * error page is loaded.
     */
    private boolean isActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.terms_privacy_policy);

        Intent intent = getIntent();
        String url = intent.getStringExtra(EXTRA_URL);
        getSupportActionBar().setTitle(intent.getStringExtra(EXTRA_TITLE));
        showBackButtonInToolbar();

        WebView view = (WebView) findViewById(R.id.terms_view);

        final ProgressBar pb = (ProgressBar) findViewById(R.id.ptr_progress);
        pb.setMax(100);

        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Re-shows a bar hidden by an earlier finished load, so a later navigation in the
                // same view gets a visible bar again.
                if(pb.getVisibility() == View.GONE)pb.setVisibility(View.VISIBLE);
                pb.setProgress(newProgress);
                if(newProgress == 100){
                    pb.setVisibility(View.GONE);
                }
            }
        });
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                // Only the three codes accepted by isWebViewError replace the page; any other
                // error is left to the WebView's default handling.
                if (isWebViewError(errorCode)) {
                    webView.stopLoading();
                    // Here view is the WebView captured from onCreate, the same one this client is
                    // attached to.
                    if (isActive) loadError(view, getString(R.string.NETWORK_ERROR_TITLE));
                }
            }

        });

        // TextUtils.isEmpty treats both null and "" as empty, so an intent without EXTRA_URL falls
        // to the error page.
        if (!TextUtils.isEmpty(url))view.loadUrl(url);
        else loadError(view, getString(R.string.NETWORK_ERROR_TITLE));
    }

    @SuppressLint("InlinedApi")
    public static boolean isWebViewError(int errorCode) {
        return errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_TIMEOUT || errorCode == WebViewClient.ERROR_HOST_LOOKUP;
    }

    private void loadError(WebView view, String errorMessage) {
        // The single full-size table cell centres the message both horizontally and vertically in
        // the view.
        String message = "<html><body><table width=\"100%\" height=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\"><tr><td>"
                + "<div align=\"center\">" + "<font color=\"grey\" size=\"5pt\">" + errorMessage + "</font></div></td></tr></table>"
                + "</body></html>";
        // Base64 with the "base64" encoding argument keeps characters such as '#' or '%' in the
        // HTML from being read as URL syntax by loadData.
        String encodedString = Base64.encodeToString(message.getBytes(), Base64.DEFAULT);
        view.loadData(encodedString, "text/html; charset=utf-8", "base64");
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }
}
