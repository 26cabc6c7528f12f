/*
 * Passes the page-start, page-finish and both URL-override callbacks on to the client it was built
 * around, so the page keeps that client's behaviour. With no wrapped client the page callbacks do
 * nothing and both override forms return false, so the WebView loads the URL itself. Callbacks not
 * overridden here get the plain WebViewClient defaults and never reach the wrapped client.
 */
package com.dralatec.traceback.attribution;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralatec.traceback.WebViewClientWrapper;

/**
 * A WebViewClient put in front of a WebView's own client: each call is handed on to the wrapped client, if there is
 * one. The bridge script is what its owner installs in the page.
 */
class WrappedWebViewClient extends WebViewClient implements WebViewClientWrapper {
    private final WebViewClient wrappedWebViewClient;
    /**
     * Package-private so the owning tracker can read the script directly.
     */
    final String installBridgeJS;

    WrappedWebViewClient(WebViewClient wrappedWebViewClient, String installBridgeJS) {
        this.wrappedWebViewClient = wrappedWebViewClient;
        this.installBridgeJS = installBridgeJS;
    }

    @Override
    public final WebViewClient getWrappedWebViewClient() {
        return wrappedWebViewClient;
    }

    /** A wrapped client that is itself a wrapper opens intent URLs, so this one leaves them. */
    final boolean skipsIntentHandling() {
        // True when this wrapper sits on top of another one, as happens when the same view's
        // client is wrapped twice.
        return wrappedWebViewClient instanceof WrappedWebViewClient;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (wrappedWebViewClient != null) {
            wrappedWebViewClient.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (wrappedWebViewClient != null) {
            wrappedWebViewClient.onPageFinished(view, url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return wrappedWebViewClient != null && wrappedWebViewClient.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return wrappedWebViewClient != null && wrappedWebViewClient.shouldOverrideUrlLoading(view, request);
    }
}
