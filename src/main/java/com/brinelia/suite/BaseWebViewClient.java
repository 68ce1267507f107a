/*
 * Shows an error view when the main page fails to load, and hides it when a later page finishes
 * with no failure recorded.
 */
package com.brinelia.suite;

import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BaseWebViewClient extends WebViewClient {

    private final View webviewError;
    /**
     * Set by a main-frame error and kept until setError(false) is called; while it is set,
     * onPageFinished leaves the error view showing.
     */
    private boolean error;

    public BaseWebViewClient(View webviewError) {
        this.webviewError = webviewError;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError resourceError) {
        if (request.isForMainFrame()) {
            setError(true);
            webviewError.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (!error) {
            webviewError.setVisibility(View.GONE);
        }
    }
}
