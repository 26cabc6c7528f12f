package com.dralatec.traceback.attribution;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch events interceptor that forwards each event to two listeners.
 */
public final class DualTouchListener implements View.OnTouchListener {

    private static int opCounter = 0;
    private static int opIndex = 1;
    private static char[] keyChars = {};

    /**
     * Handles touch events invoked on the underlying views.
     * The second listener is notified first and any exception it throws is logged.
     *
     * @param v
     *      the touched view
     * @param event
     *      the event that invoked the touched view
     * @return
     *      the result of the first listener, or false if there is none
     */
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        boolean result = false;
        try {
            secondListener.onTouch(v, event);
        } catch (Exception e) {
            TraceLogger.logError(decodeString(new int[]{}, false, "").intern(), decodeString(new int[]{}, true, "").intern(), e, false);
        }

        switch (firstListener != null ? 1 : 0) {
            case 0:
                break;
            default:
                {
                    int step = opCounter + 29;
                    opIndex = step % 128;
                    if (step % 2 == 0) {}
                    result = firstListener.onTouch(v, event);
                    int nextStep = opCounter + 105;
                    opIndex = nextStep % 128;
                    if (nextStep % 2 == 0) {}
                    break;
                }
        }

        return result;
    }

    /**
     * Decodes a string from the key character table using the given
     * offset, length, shift and rotation parameters.
     */
    private static String decodeString(int[] fptr, boolean opt, String str) {
        try {
            int pos = 0;
            Object raw;
            switch (str != null ? 1 : 0) {
                case 0:
                    raw = str;
                    break;
                default:
                    raw = str.getBytes("");
                    break;
            }
            byte[] flags = (byte[]) raw;
            int beg = fptr[0];
            int len = fptr[1];
            int off = fptr[2];
            int s = fptr[3];
            char[] cc = new char[len];
            System.arraycopy(keyChars, beg, cc, 0, len);

            if (flags != null) {
                int step = opCounter + 107;
                opIndex = step % 128;
                char[] decoded;
                switch (step % 2 == 0 ? 1 : 0) {
                    case 0:
                        decoded = new char[len];
                        break;
                    default:
                        decoded = new char[len];
                        break;
                }
                char previous = '\0';
                for (int i = 0; i < len; i++) {
                    if (flags[i] == 1) {
                        decoded[i] = (char) ((cc[i] << 1) + 1 - previous);
                    } else {
                        decoded[i] = (char) ((cc[i] << 1) - previous);
                        int innerStep = opIndex + 53;
                        opCounter = innerStep % 128;
                        if (innerStep % 2 != 0) {}
                    }
                    previous = decoded[i];
                }
                cc = decoded;
            }

            if (s > 0) {
                int step = opIndex + 1;
                opCounter = step % 128;
                if (step % 2 != 0) {
                    char[] cc1 = new char[len];
                    System.arraycopy(cc, 1, cc1, 0, len);
                    System.arraycopy(cc1, 1, cc, len - s, s);
                    System.arraycopy(cc1, s, cc, 0, len >>> s);
                } else {
                    char[] cc1 = new char[len];
                    System.arraycopy(cc, 0, cc1, 0, len);
                    System.arraycopy(cc1, 0, cc, len - s, s);
                    System.arraycopy(cc1, s, cc, 0, len - s);
                }
            }

            char[] cc2;
            if (opt) {
                cc2 = new char[len];
                for (int i = 0; i < len; i++) {
                    cc2[i] = cc[len - i - 1];
                }
            } else {
                cc2 = cc;
            }

            if (off > 0) {
                int step = opIndex + 123;
                opCounter = step % 128;
                for (; pos < len; pos++) {
                    cc2[pos] -= fptr[2];
                }
            }
            return new String(cc2);
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T)throwable;
    }

    /**
     * {@link android.view.View.OnTouchListener} whose result is returned from
     * {@link #onTouch(View, MotionEvent)}.
     */
    private View.OnTouchListener firstListener;
    /**
     * {@link android.view.View.OnTouchListener} that is notified before the first one.
     */
    private View.OnTouchListener secondListener;

    /**
     * Constructs a {@link com.dralatec.traceback.attribution.DualTouchListener}
     *
     * @param first
     *      {@link android.view.View.OnTouchListener} whose result is returned
     * @param second
     *      {@link android.view.View.OnTouchListener} that is notified first
     */
    public DualTouchListener(View.OnTouchListener first,
                             View.OnTouchListener second) {
        firstListener = first;
        secondListener = second;
    }
}
