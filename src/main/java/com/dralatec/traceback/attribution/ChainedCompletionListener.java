/*
 * Forwards a MediaPlayer completion event to two listeners, calling the secondary one first inside
 * a try block and the primary one afterwards. A failure in the secondary listener is logged
 * through TraceLogger with texts produced by decodeString, and it does not stop the primary
 * listener from running.
 */
package com.dralatec.traceback.attribution;

import android.media.MediaPlayer;

// ChainedCompletionListener chains two MediaPlayer.OnCompletionListener instances so that both listeners are run
// when the media player is completed. An exception thrown by the second listener is caught and reported.
public final class ChainedCompletionListener implements MediaPlayer.OnCompletionListener {
    private MediaPlayer.OnCompletionListener primaryListener;
    private MediaPlayer.OnCompletionListener secondaryListener;

    public ChainedCompletionListener(MediaPlayer.OnCompletionListener primaryListener, MediaPlayer.OnCompletionListener secondaryListener) {
        this.primaryListener = primaryListener;
        this.secondaryListener = secondaryListener;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        // Runs before the primary listener. If secondaryListener is null, the resulting
        // NullPointerException is caught here and logged like any other exception.
        try {
            secondaryListener.onCompletion(mp);
        } catch (Exception e) {
            TraceLogger.logError(decodeString("", (byte) 112, 29).intern(), decodeString("", (byte) 79, 33).intern(), e, false);
        }

        // Only the primary listener is null-checked, and it runs outside the try block, so an
        // exception it throws propagates to the caller.
        if (primaryListener != null) {
            primaryListener.onCompletion(mp);
        }
    }

    private static String decodeString(String str, byte b, int i) {
        // Characters are decoded in pairs through the lookup table; an odd trailing character
        // and pairs of equal characters are only shifted back by b.

        char[] data = str != null ? str.toCharArray() : null;

        char[] dat = table;
        char keyNext = seed;

        char[] decodedData = new char[i];

        if (i % 2 != 0) {
            i -= 1;
            decodedData[i] = (char) (data[i] - b);
        }

        if (i > 1) {
            int i2 = 0;
            while (i2 < i) {
                char c1 = data[i2];
                char c2 = data[i2 + 1];
                if (c1 == c2) {
                    decodedData[i2] = (char) (c1 - b);
                    decodedData[i2 + 1] = (char) (c2 - b);
                } else {
                    // Each character of a differing pair is split into a high and a low part, with
                    // keyNext as the divisor. Which table lookup follows depends on how the two
                    // characters' parts compare.
                    int c1_high = GridMath.divide(c1, keyNext);
                    int c1_low = GridMath.remainder(c1, keyNext);
                    int c2_high = GridMath.divide(c2, keyNext);
                    int c2_low = GridMath.remainder(c2, keyNext);
                    // When the low parts match, only the high parts are passed through wrapIndex
                    // before the table is indexed.
                    if (c1_low == c2_low) {
                        c1_high = GridMath.wrapIndex(c1_high, keyNext);
                        c2_high = GridMath.wrapIndex(c2_high, keyNext);
                        int index1 = GridMath.multiplyAdd(c1_high, c1_low, keyNext);
                        int index2 = GridMath.multiplyAdd(c2_high, c2_low, keyNext);
                        decodedData[i2] = dat[index1];
                        decodedData[i2 + 1] = dat[index2];
                    } else if (c1_high == c2_high) {
                        c1_low = GridMath.wrapIndex(c1_low, keyNext);
                        c2_low = GridMath.wrapIndex(c2_low, keyNext);
                        int index1 = GridMath.multiplyAdd(c1_high, c1_low, keyNext);
                        int index2 = GridMath.multiplyAdd(c2_high, c2_low, keyNext);
                        decodedData[i2] = dat[index1];
                        decodedData[i2 + 1] = dat[index2];
                    } else {
                        // Otherwise each character keeps its own high part and borrows the other
                        // character's low part.
                        int index1 = GridMath.multiplyAdd(c1_high, c2_low, keyNext);
                        int index2 = GridMath.multiplyAdd(c2_high, c1_low, keyNext);
                        decodedData[i2] = dat[index1];
                        decodedData[i2 + 1] = dat[index2];
                    }
                }
                i2 += 2;
            }
        }

        return new String(decodedData);
    }

    private static char[] table = {};
    /**
     * Passed as keyNext to every GridMath call in decodeString, so all high/low splits share this
     * divisor.
     */
    private static char seed = 5;
}
