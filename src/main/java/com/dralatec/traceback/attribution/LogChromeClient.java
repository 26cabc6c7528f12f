/*
 * Sends the WebView's JavaScript console output to LogUtils.LogDebug. Both console callbacks pass
 * their message, line number and source id to logConsole, then return to WebChromeClient's own
 * handling. logConsole joins the parts with decoded separators under a decoded tag, and decodeText
 * builds those texts from constant arguments.
 */
package com.dralatec.traceback.attribution;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.dralatec.traceback.LogUtils;

/** Utility class to intercept and log console messages from JavaScript. */
final class LogChromeClient extends WebChromeClient {
    private static int counter = 0;

    private static int parity = 1;

    private static char xorMask = '\u9d96';

    /** Reference to the {@link WebViewBridge} that owns this instance. */
    private WebViewBridge bridge;

    /** Instantiates a new chrome client tied to the given bridge. */
    LogChromeClient(final WebViewBridge webViewBridge) {
        bridge = webViewBridge;
    }

    @Override
    public final boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
        // The level is the text of ConsoleMessage.messageLevel() followed by a decoded suffix. The
        // base class's return value is passed back unchanged, so this class does not decide
        // whether the message counts as handled.
        logConsole(
                consoleMessage.messageLevel()
                        + decodeText('\u7111', "\0\0\0\0", "", -1326418534,
                                "").intern(), consoleMessage.sourceId(),
                consoleMessage.lineNumber(), consoleMessage.message());
        boolean onConsoleMessage = super.onConsoleMessage(consoleMessage);
        final int i2 = counter + 91;
        parity = i2 % 128;
        if (i2 % 2 == 0) {
            final int i3 = 32 / 0;
        }
        return onConsoleMessage;
    }

    /**
     * This older single-callback form has no level, so an empty level is passed and the logged
     * line starts directly with the message.
     */
    @Override
    public final void onConsoleMessage(final String message, final int lineNumber,
            final String sourceId) {
        final int j = parity + 115;
        counter = j % 128;

        logConsole("", sourceId, lineNumber, message);
        super.onConsoleMessage(message, lineNumber, sourceId);
        final int i = counter + 77;
        parity = i % 128;
    }

    /**
     * Logs the console message with its level, line number and source.
     */
    private static void logConsole(final String levelStr,
            final String sourceId, final int lineNumber,
            final String message) {
        LogUtils.LogDebug(
                decodeText((char) 59353, "\0\0\0\0", "", 0, "").intern(),
                levelStr
                        + message
                        + decodeText((char) 59561, "\0\0\0\0",
                                "", 186628515, "").intern() + lineNumber
                        + decodeText((char) 62599, "\0\0\0\0",
                                "", -1660910419, "").intern() + sourceId);
        final int j = parity + 35;
        counter = j % 128;
        if (j % 2 != 0) {
            final int j2 = 44 / 0;
        }
    }

    /**
     * Works on copies of str3 and str. The first char of the str3 copy is XORed with c, and the
     * third char of the str copy has i added. For each position of str2, CipherState.advance is
     * called with both copies. Each output char is str2's char XOR the str3 copy's char at
     * (position + 3) mod 4, XOR xorMask. The result has str2's length, and the str3 copy is read
     * at four positions.
     */
    private static String decodeText(final char c, final String str,
            String str2, final int i, String str3) {
        final int i2 = parity + 5;
        counter = i2 % 128;
        final char[] charArray;
        if (str3 != null) {
            final int j = parity + 49;
            counter = j % 128;
            charArray = str3.toCharArray();
            if (j % 2 != 0) {
                ((LogChromeClient) null).superHashCode();
            }
        } else {
            charArray = null;
        }
        final char[] charArray2;
        if (str2 != null) {
            final int j = parity + 15;
            counter = j % 128;
            charArray2 = str2.toCharArray();
        } else {
            charArray2 = null;
        }
        final char[] charArray3;
        if (str != null) {
            final int j2 = counter + 69;
            parity = j2 % 128;
            charArray3 = str.toCharArray();
        } else {
            charArray3 = null;
        }
        final char[] cArr = (char[]) charArray.clone();
        final char[] cArr2 = (char[]) charArray3.clone();
        cArr[0] = (char) (cArr[0] ^ c);
        cArr2[2] = (char) (cArr2[2] + i);
        final int length = charArray2.length;
        final char[] cArr3 = new char[length];
        for (int i3 = 0; i3 < length; i3++) {
            final int j = parity + 13;
            counter = j % 128;

            CipherState.advance(cArr, cArr2, i3);
            // The mixed value is a long because of the cast, and casting it back to char keeps
            // only the low 16 bits.
            cArr3[i3] = (char) ((long) (charArray2[i3] ^ cArr[(i3 + 3) % 4]) ^ xorMask);
        }
        return new String(cArr3);
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
