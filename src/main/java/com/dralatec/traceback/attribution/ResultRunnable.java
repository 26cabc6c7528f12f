/*
 * Delivers one script result on the main thread. It takes the callback registered under the id out
 * of the bridge's map, so each id is answered at most once. If the result starts with a decoded
 * error prefix, the callback's onError receives the text after the prefix; otherwise onResult
 * receives the whole result. unscramble builds that prefix from a character table.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.SafeRunnable;

import java.io.UnsupportedEncodingException;

/** This class represents the aspect of running the response from the javaScript. */
final class ResultRunnable extends SafeRunnable {
    private static boolean useCharSource = true;
    private static int charOffset = 168;

    private static int counter = 0;

    private static int parity = 1;
    private static boolean useByteSource = true;
    private static char[] charTable = {};

    /** JavaScript result string. */
    private String result;

    /** JavaScript call ID. */
    private String id;

    /** Reference to the {@link JsResultHandler} that owns this instance. */
    private JsResultHandler outer;

    /** Instantiates a new runnable. */
    ResultRunnable(final JsResultHandler jsResultHandler, final String id,
            final String result) {
        outer = jsResultHandler;
        this.id = id;
        this.result = result;
    }

    @Override
    public void safeRun() throws UnsupportedEncodingException {
        final int i = parity + 17;
        counter = i % 128;
        // remove both looks up the callback and unregisters it. A second answer for the same id,
        // or one for an id that was never registered or was already removed by LoadPageTask's
        // error path, finds null and is dropped.
        final JsCallback jsCallback = outer.bridge.callbacks.remove(id);
        if (i % 2 != 0) {
            ((ResultRunnable) null).superHashCode();
        }
        if (jsCallback == null) {
            return;
        }
        int i2 = counter + 33;
        parity = i2 % 128;
        if (i2 % 2 == 0) {
            final int length = ((Object[]) null).length;
        }
        // A null result skips the prefix check and reaches onResult as null.
        if (result != null) {
            final int i3 = counter + 93;
            parity = i3 % 128;
            // A result with the error prefix is reported as an error
            if (result
                    .startsWith(unscramble(null,
                            "",
                            null, 127).intern())) {
                // The prefix is cut off by its decoded length. For example, with a 6-char prefix,
                // a 10-char result gives onError its last 4 chars.
                jsCallback.onError(result
                        .substring(unscramble(null,
                                "",
                                null, 127)
                                .intern().length()));
                return;
            }
        }
        jsCallback.onResult(result);
        final int i3 = counter + 71;
        parity = i3 % 128;
    }

    /**
     * Unscrambles a string from the given bytes, chars or indexes
     */
    private static String unscramble(final int[] indexes,
            final String strToWrk, final String strToRet, final int k)
            throws UnsupportedEncodingException {
        final int i = parity + 11;
        counter = i % 128;
        if ((i % 2 != 0)) {
            ((ResultRunnable) null).superHashCode();
        }
        // The static flags choose the source: strToWrk's bytes if useByteSource is set, otherwise
        // strToRet's chars if useCharSource is set, otherwise indexes. Output position j reads
        // source element (length - 1 - j), so a source a, b, c is used as c, b, a. Each element
        // maps to charTable[element + k] for bytes and to charTable[element - k] otherwise, then
        // charOffset is subtracted.
        final char[] cArr = strToRet != null ? strToRet.toCharArray() : null;
        final byte[] bytes = strToWrk != null ? strToWrk.getBytes("") : null;
        final char[] cArr2 = charTable;
        final int offset = charOffset;

        if (useByteSource) {
            final int i2 = counter + 17;
            parity = i2 % 128;

            final char[] cArr3 = new char[bytes.length];
            for (int i3 = 0; i3 < cArr3.length; i3++) {
                final int i4 = parity + 43;
                counter = i4 % 128;
                cArr3[i3] = (char) (cArr2[bytes[(cArr3.length - 1) - i3] + k]
                        - offset);
            }
            return new String(cArr3);
        }
        final char[] cArr3;
        if (useCharSource) {
            cArr3 = new char[cArr.length];
            for (int i5 = 0; i5 < cArr3.length; i5++) {
                cArr3[i5] = (char) (cArr2[cArr[(cArr3.length - 1) - i5] - k] - offset);
            }
        } else {
            cArr3 = new char[indexes.length];
            final int i6 = parity + 7;
            counter = i6 % 128;

            for (int i7 = 0; i7 < cArr3.length; i7++) {
                final int i8 = parity + 57;
                counter = i8 % 128;
                cArr3[i7] = (char) (cArr2[indexes[(cArr3.length - 1) - i7] - k] - offset);
            }
        }
        return new String(cArr3);
    }

    private int superHashCode() {
        return super.hashCode();
    }

}
