/*
 * Runs a subclass's work so that nothing thrown escapes run: run calls safeRun and, on any
 * Throwable, reports the class name through TraceLogger and LogUtils, then returns. Message text
 * comes from decode.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LogUtils;

public abstract class GuardedRunnable implements Runnable {
    private static int flowState = 0;
    private static int flowCounter = 1;
    /**
     * Only the low 16 bits of this key survive the char cast in decode.
     */
    private static long xorKey = -3878740556186581543L;

    /**
     * Method representing the code to be run from the inheritor
     *
     * @throws Exception
     */
    public abstract void safeRun() throws Exception;


    @Override
    public final void run() {
        int step = flowCounter + 113;
        // The modulo keeps flowState within 0 to 127.
        flowState = step % 128;
        try {
            safeRun();
        } catch (Throwable e) {
            // This inner catch stops a reporting failure from escaping run.
            try {
                TraceLogger.logWithStack(decode("").intern(), decode("").intern() + this.getClass().getName(), decode("").intern()
                        + this.getClass().getName() + decode("").intern(), e);
                LogUtils.LogError(decode("").intern(), decode("").intern() + this.getClass().getName());
                LogUtils.LogError(decode("").intern(), decode("").intern(), e);
            } catch (Throwable e1) {
                // Failures while reporting are ignored
            }
            return;
        }
        int next = flowCounter + 111;
        flowState = next % 128;
        if (next % 2 != 0) {
            ((GuardedRunnable) null).super$hashCode();
        }
    }

    /* Decodes an obfuscated string; the first char is the seed. */
    private static String decode(String encoded) {
        int i = 1;
        int step = flowCounter + 29;
        flowState = step % 128;
        char[] chars;
        if (encoded != null) {
            int next = flowCounter + 113;
            flowState = next % 128;
            if (next % 2 != 0) {
                chars = encoded.toCharArray();
                int length = ((Object[]) null).length;
            } else {
                chars = encoded.toCharArray();
            }
        } else {
            chars = null;
        }
        // The first char only seeds the mask, so the result is one char shorter than the input.
        char seed = chars[0];
        char[] decoded = new char[chars.length - 1];
        for (; i < chars.length; i++) {
            // Char i is XORed with i times the seed and with the key, so the mask changes with
            // position; index 2 takes 2*seed.
            decoded[i - 1] = (char) (chars[i] ^ i * seed ^ xorKey);
        }
        return new String(decoded);
    }

    private int super$hashCode() {
        return super.hashCode();
    }
}
