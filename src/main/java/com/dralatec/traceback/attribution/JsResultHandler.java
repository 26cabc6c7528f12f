/*
 * Receives script results from the WebView's JavaScript side and passes each id and result to the
 * bridge's main thread as a ResultRunnable.
 */
package com.dralatec.traceback.attribution;

import android.webkit.JavascriptInterface;

final class JsResultHandler {
    final WebViewBridge bridge;

    JsResultHandler(final WebViewBridge webViewBridge) {
        bridge = webViewBridge;
    }

    @JavascriptInterface
    public void returnResultToJava(final String id, final String result) {
        // Methods marked @JavascriptInterface are called on a WebView worker thread, so the result
        // is moved to the main thread, where the bridge's callback map is used.
        bridge.runOnMainThread(new ResultRunnable(this, id, result));
    }
}
