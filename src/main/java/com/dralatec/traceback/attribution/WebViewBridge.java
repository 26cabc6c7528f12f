/*
 * Owns a hidden, script-enabled WebView and routes JavaScript calls and their answers. evaluate
 * formats a function call with ArgFormatter and passes it to a LoadPageTask. That task registers
 * the caller's JsCallback in callbacks under a fresh id and loads the script wrapped by
 * buildScript. The page answers through the JsResultHandler added to the WebView, whose
 * ResultRunnable takes the callback out again. Both tasks reach the main thread through
 * runOnMainThread, and destroy tears the WebView down.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.SafeRunnable;

import java.util.HashMap;

/*
Runs JavaScript in a hidden WebView and hands the results back to the
registered callbacks.
 */
public final class WebViewBridge {
    // Counters that steer the opaque branches.
    static int counter = 0;
    static int parity = 1;
    /**
     * xorKey and encodedChars are the key and table that decodeString reads.
     */
    private static long xorKey = -1852218773714566136L;
    private static char[] encodedChars = {};
    /**
     * Assigned by the constructor's posted task on the main thread. It stays null if creation
     * threw or destroy came first, and destroy sets it back to null.
     */
    WebView webView = null;
    /**
     * Set only when the WebView constructor throws; LoadPageTask appends it to the error it
     * reports.
     */
    String errorMessage;
    /**
     * Maps each call id to its pending callback. LoadPageTask adds entries and ResultRunnable
     * removes them, and both run through runOnMainThread.
     */
    HashMap<String, JsCallback> callbacks = new HashMap<String, JsCallback>();
    private Handler handler;
    /**
     * volatile so that a destroy called on another thread is seen by the creation task on the main
     * thread.
     */
    private volatile boolean destroyed;

    public WebViewBridge(final Context context) {
        synchronized (this) {
            // The WebView is built later on the main looper rather than here, so the constructor
            // can be called from any thread. The synchronized block pairs with the synchronized
            // getHandler so other threads see the assigned handler.
            handler = new Handler(Looper.getMainLooper());
            final WebViewBridge bridge = this;
            handler.post(new SafeRunnable() {
                @Override
                public final void safeRun() {
                    // A bridge destroyed before this task runs gets no WebView.
                    if (!bridge.destroyed) {
                        bridge.webView = bridge.createWebView(context);
                    }
                }
            });
        }
    }

    /**
     * Sets up the hidden WebView that runs the scripts. Returns null and
     * stores the error if the WebView cannot be created.
     */
    private WebView createWebView(final Context context) {
        WebView webView;
        try {
            webView = new WebView(context);
        } catch (final Exception e) {
            // Any exception from the WebView constructor becomes text for later error callbacks:
            // the class name, a decoded separator and the localized message.
            errorMessage = e.getClass().getName()
                    + decodeString(0, 2, (char) 0).intern()
                    + e.getLocalizedMessage();
            return null;
        }
        webView.setWillNotDraw(true);
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName(decodeString(2, 5, (char) 0)
                .intern());
        webView.setWebChromeClient(new LogChromeClient(this));
        // The handler is registered under the same decoded name that buildScript puts into every
        // wrapped script and destroy removes, so these three places must use the same name.
        webView.addJavascriptInterface(new JsResultHandler(this),
                decodeString(7, 13, (char) 0).intern());
        // Loads a decoded starting URL; destroy loads the same one before tearing the view down.
        webView.loadUrl(decodeString(20, 11, '\u1022').intern());
        final int i = parity + 91;
        counter = i % 128;

        return webView;
    }

    /**
     * Runs the runnable directly when already on the main thread, otherwise
     * posts it to the main thread handler.
     */
    final void runOnMainThread(final Runnable runnable) {
        // With no handler, the runnable is dropped. Off the main thread it is posted and runs
        // later in queue order. On the main thread it runs at once, before this method returns.
        final Handler handler = getHandler();
        if (handler != null) {
            int i = parity + 27;
            counter = i % 128;
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                handler.post(runnable);
                return;
            }
            i = counter + 35;
            parity = i % 128;
            runnable.run();
            final int i1 = counter + 29;
            parity = i1 % 128;
            if ((i1 % 2 == 0)) {
                final int i2 = 16 / 0;
            }
        }
    }

    final void evaluate(final JsCallback callback, final String function,
            final Object... args) {
        // The call text is built on the calling thread; callback registration and loading happen
        // on the main thread inside LoadPageTask.
        runOnMainThread(new LoadPageTask(this, ArgFormatter.formatCall(function, args), callback));
        int i = parity + 79;
        counter = i % 128;
        switch (!((i % 2 == 0)) ? 93 : 64) {
        case 64: {
            return;
        }
        default: {
            final int i2 = 58 / 0;
        }
        }
    }

    /**
     * synchronized so that a thread other than the constructor's sees the handler assigned inside
     * the constructor's synchronized block.
     */
    private synchronized Handler getHandler() {
        final int i = parity + 31;
        counter = i % 128;
        final Handler handler = this.handler;
        final int i2 = counter + 45;
        parity = i2 % 128;
        return handler;
    }

    /**
     * Tear down method which releases the resources used by the WebView
     */
    public final void destroy() {
        // Set first so that a creation task still waiting on the main looper does nothing.
        destroyed = true;
        if (webView != null) {
            final int i2 = parity + 113;
            counter = i2 % 128;
            // The interface is removed and the starting URL reloaded before the view is destroyed,
            // so the page no longer has the JsResultHandler name to call.
            webView.removeJavascriptInterface(decodeString(7, 13,
                    (char) 0).intern());
            webView.loadUrl(decodeString(20, 11, '\u1022').intern());
            webView.stopLoading();
            // freeMemory is called only below API 19 (KITKAT), where it is not yet deprecated.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                webView.freeMemory();
            }
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroyDrawingCache();
            webView.destroy();
            // After this, later LoadPageTask runs take their error path instead of using the
            // destroyed view.
            webView = null;
        }
        final int i2 = parity + 41;
        counter = i2 % 128;
    }

    /** Escapes the script and wraps it into the call that reports its result under the given id. */
    static String buildScript(final String callbackId, final String script) {
        final int i = parity + 25;
        counter = i % 128;
        // The four replace calls run in sequence, each on the previous output, so their order
        // matters. A 126-char decoded template then receives, in order: the interface name, the
        // callback id, the escaped script, a 22-char decoded piece, the interface name again, the
        // id again and the same piece. The interface name is the same decoded text that
        // createWebView registers JsResultHandler under.
        final String escaped = script
                .replace(decodeString(31, 1, '\u9a2d').intern(),
                        decodeString(32, 2, '\u9f09').intern())
                .replace(decodeString(34, 1, '\ud16e').intern(),
                        decodeString(35, 2, (char) 0).intern())
                .replace(decodeString(37, 2, (char) 0).intern(),
                        decodeString(39, 3, (char) 0).intern())
                .replace(decodeString(42, 1, '\u5506').intern(),
                        decodeString(43, 3, (char) 0).intern());
        final String format = String.format(
                decodeString(46, 126, (char) 0).intern(),
                decodeString(7, 13, (char) 0).intern(), callbackId, escaped,
                decodeString(172, 22, '\u79f1').intern(),
                decodeString(7, 13, (char) 0).intern(), callbackId,
                decodeString(172, 22, '\u79f1').intern());
        final int i1 = counter + 93;
        parity = i1 % 128;
        return format;
    }

    /**
     * Turns a function name and its arguments into call text, using its own decode table and key
     * rather than the outer class's.
     */
    final static class ArgFormatter {
        private static char[] encodedChars = {};
        private static long xorKey = 433797626349011056L;

        private static int counter = 0;

        private static int parity = 1;

        /**
         * Formats the variable arguments into a call of the first parameter
         * `function`
         */
        public static String formatCall(final String function,
                final Object... args) {
            // Arguments are formatted in order. null becomes the literal null, strings are escaped
            // and wrapped, text that parses as a number is kept as is, and other values give an
            // empty string.
            final StringBuilder sb = new StringBuilder();
            for (Object obj : args) {
                final int i = parity + 31;
                counter = i % 128;
                // Separate the arguments from each other
                if (sb.length() > 0) {
                    // The separator is added only once sb holds text, so leading arguments that
                    // format to empty add nothing. For example, (true, 2) gives just 2, while (2,
                    // true) gives 2 and the separator with nothing after it.
                    final int i2 = counter + 85;
                    parity = i2 % 128;
                    sb.append(decodeText(0, 2, (char) 0).intern());
                }
                if (obj != null) {
                    sb.append(formatArgument(obj));
                    final int i3 = counter + 53;
                    parity = i3 % 128;
                } else {
                    sb.append("null");
                }
            }
            // The function name and the joined arguments fill a 6-char decoded template; with no
            // arguments, sb is empty.
            return String.format(decodeText(2, 6, '\u6b85').intern(),
                    function, sb);
        }

        /**
         * Formats a string argument, or a numeric argument as its text; other
         * values give an empty string
         */
        private static String formatArgument(final Object arg) {
            int v = parity + 29;
            counter = v % 128;
            String formatted = "";
            if (arg instanceof String) {
                int i = parity + 11;
                counter = i % 128;
                // Each replace works on the previous one's output, and the escaped text then goes
                // into a 4-char decoded template.
                final String escaped = ((String) arg)
                        .replace(decodeText(8, 1, (char) 0).intern(),
                                decodeText(9, 2, (char) 0).intern())
                        .replace(decodeText(11, 1, '\u68b1').intern(),
                                decodeText(12, 2, '\u5bc4').intern())
                        .replace(decodeText(14, 1, (char) 0).intern(),
                                decodeText(15, 2, '\u6c95').intern())
                        .replace(decodeText(17, 1, (char) 0).intern(),
                                decodeText(18, 2, (char) 0).intern());
                formatted = String.format(decodeText(20, 4, '\u0697').intern(),
                        escaped);
                int i2 = parity + 35;
                counter = i2 % 128;
            } else {
                try {
                    // Any object whose text parses as a double keeps that text. For example,
                    // Integer 42 gives 42, and Double.NaN gives NaN, because parseDouble accepts
                    // NaN and Infinity. Text such as true throws and leaves the empty string.
                    Double.parseDouble(arg.toString());
                    formatted = arg.toString();
                } catch (final NumberFormatException ignore) {
                    // Values that are not numbers are left out
                }
            }
            int i3 = parity + 57;
            counter = i3 % 128;
            return formatted;
        }

        /**
         * Builds i2 chars starting at encodedChars[i]. Output char k is encodedChars[i + k] XOR (k
         * * xorKey) XOR c, cut to its low 16 bits by the char cast, so each position uses a
         * different slice of the key.
         */
        private static String decodeText(final int i, final int i2,
                final char c) {
            final int i3 = counter + 85;
            parity = i3 % 128;
            final char[] cArr = new char[i2];
            int i4 = parity + 117;
            counter = i4 % 128;
            int i5 = 0;
            while (true) {
                switch (i5 >= i2 ? 1 : 0) {
                case 0: {
                    cArr[i5] = (char) (encodedChars[i + i5] ^ (i5 * xorKey) ^ c);
                    i5++;
                    continue;
                }
                default: {
                    return new String(cArr);
                }
                }
            }
        }
    }

    /**
     * Uses the same scheme as ArgFormatter.decodeText, but with the outer class's encodedChars and
     * xorKey. i is the start index, i2 the length, and c an extra mask XORed into every char.
     */
    static String decodeString(final int i, final int i2, final char c) {
        final int i3 = counter + 83;
        parity = i3 % 128;
        final char[] cArr = new char[i2];
        int i4 = 0;
        while (true) {
            switch (i4 < i2 ? 1 : 0) {
            case 1: {
                cArr[i4] = (char) (encodedChars[i + i4] ^ (i4 * xorKey) ^ c);
                i4++;
                final int i5 = parity + 61;
                counter = i5 % 128;
                continue;
            }
            default: {
                return new String(cArr);
            }
            }
        }
    }
}
