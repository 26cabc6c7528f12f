/*
 * Lets code reach the inner WebViewClient behind a wrapping client.
 */
package com.dralatec.traceback;

import android.webkit.WebViewClient;

/**
 * A WebViewClient that the library put in front of the WebView's own client.
 */
public interface WebViewClientWrapper {
    WebViewClient getWrappedWebViewClient();
}
