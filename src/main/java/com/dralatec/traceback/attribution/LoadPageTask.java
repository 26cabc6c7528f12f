/*
 * Runs one script in the bridge's WebView on the main thread. It stores the caller's callback in
 * the bridge's callback map under a fresh UUID, then loads the script wrapped by
 * WebViewBridge.buildScript, which carries that id. When the answer arrives through
 * JsResultHandler, ResultRunnable takes the callback out of the map again. If there is no WebView,
 * the callback is removed and given an error instead.
 */
package com.dralatec.traceback.attribution;

import android.text.TextUtils;

import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.SafeRunnable;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/** Task to load the javaScript into the WebView. */
final class LoadPageTask extends SafeRunnable {
    private static int charShift = 191;

    private static int counter = 0;

    private static int parity = 1;

    /** Actual JS to load into the WebView. */
    private String script;

    /** {@link WebViewBridge} reference for which the task is done. */
    private WebViewBridge bridge;

    /** Callback for this task. */
    private JsCallback callback;

    /** Instantiates a new task. */
    LoadPageTask(final WebViewBridge webViewBridge,
            final String script, final JsCallback jsCallback) {
        bridge = webViewBridge;
        this.script = script;
        callback = jsCallback;
    }

    @Override
    public void safeRun() throws UnsupportedEncodingException {
        // An empty or null script returns here without calling the callback, so the caller gets
        // neither a result nor an error.
        if (TextUtils.isEmpty(script)) {
            return;
        }
        final int i = counter + 81;
        parity = i % 128;

        // The callback is kept under a fresh id until the script reports back
        final String callbackId = UUID.randomUUID().toString();
        // The entry must exist before loading starts so that ResultRunnable can find it when the
        // answer arrives. The map is a plain HashMap, and the bridge hands both this task and
        // ResultRunnable to runOnMainThread.
        bridge.callbacks.put(callbackId, callback);
        if (i % 2 == 0) {
            final int length = ((Object[]) null).length;
        }
        // webView is still null if creation failed, if the creation task has not run yet, or after
        // destroy. The error is a decoded prefix followed by bridge.errorMessage. That field is
        // set only when creation failed, so in the other cases StringBuilder appends the text
        // null.
        if (bridge.webView == null) {
            bridge.callbacks.remove(callbackId);
            callback.onError(new StringBuilder()
                    .append(unscramble(28, false,
                            "",
                            14, 279).intern())
                    .append(bridge.errorMessage).toString());
            final int i2 = parity + 119;
            counter = i2 % 128;
            return;
        }

        // Loading is asynchronous, so the callback is not called here; it is called later by
        // ResultRunnable once the page answers with this callbackId.
        bridge.webView.loadUrl(new StringBuilder()
                .append(unscramble(11,
                        true, "", 10, 294)
                        .intern())
                .append(WebViewBridge.buildScript(callbackId, script))
                .toString());
    }

    /**
     * Builds endIndex chars from msg, adding off to each and subtracting charShift. It then
     * rotates the chars left by n places and reverses them when bool is set. For example, with
     * endIndex 5 and n 2, abcde becomes cdeab, and reversing gives baedc. msg needs at least
     * endIndex chars.
     */
    private static String unscramble(final int endIndex,
            final boolean bool,
            final String msg,
            final int n,
            final int off) {
        final int i = counter + 77;
        parity = i % 128;
        final char[] str = msg != null ? msg.toCharArray() : null;
        final char[] array = new char[endIndex];
        for (int i2 = 0; i2 < endIndex; i2++) {
            array[i2] = (char) (str[i2] + off);
            array[i2] -= LoadPageTask.charShift;
        }

        // Rotate the chars by n places
        if (n > 0) {
            // The copy is needed because the two arraycopy calls write back into array while
            // reading the original order from array2.
            final char[] array2 = new char[endIndex];
            System.arraycopy(array, 0, array2, 0, endIndex);
            System.arraycopy(array2, 0, array, endIndex - n,
                    n);
            System.arraycopy(array2, n, array, 0, endIndex - n);
        }

        final char[] array3;
        if (bool) {
            final int i6 = parity + 67;
            counter = i6 % 128;
            array3 = new char[endIndex];
            for (int n3 = 0; n3 < endIndex; ++n3) {
                array3[n3] = array[endIndex - n3 - 1];
            }
            final int i7 = parity + 21;
            counter = i7 % 128;
        } else {
            array3 = array;
        }
        return new String(array3);
    }

}
