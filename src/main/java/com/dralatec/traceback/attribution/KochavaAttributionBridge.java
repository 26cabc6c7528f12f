package com.dralatec.traceback.attribution;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kochava.base.AttributionListener;
import com.kochava.base.AttributionUpdateListener;
import com.kochava.base.Tracker;
import com.dralatec.traceback.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A bridge for Kochava attribution, providing compatibility with both the new
 * and old attribution listener interfaces.
 */
public abstract class KochavaAttributionBridge implements AttributionStarter {

    private static char[] decodeTable = {};
    private static boolean decodeFromBytes = true;
    private static boolean decodeFromChars = true;
    private static int decodeShift = 165;

    /**
     * True if this bridge is enabled.
     */
    boolean enabled = true;

    /**
     * Tracks how many times we've retried.
     */
    int retryCount = 0;

    /**
     * The maximum number of retries we'll attempt before giving up.
     */
    static final int MAX_RETRIES = 5;

    /**
     * Creates the bridge variant chosen by {@link Prode}.
     */
    public static KochavaAttributionBridge create() {

        if (!Prode.useDirectClassReferences()) {
            return new LegacyClassLookup();
        }
        else {
            return new ModernClassLookup();
        }
    }

    /**
     * Bridge that looks the Kochava listener interfaces up by name.
     */
    static class LegacyClassLookup extends KochavaAttributionBridge {

        private static char decodeMask = '\u15c2';

        private LegacyClassLookup() { }

        /**
         * Looks the listener interface up by name.
         * @throws ClassNotFoundException
         */
        @Override
        protected Class getListenerClass() throws ClassNotFoundException {
            return Class.forName(decode('\0', "", "", 0, "").intern());
        }

        /**
         * Looks the update listener interface up by name.
         * @throws ClassNotFoundException
         */
        @Override
        protected Class getUpdateListenerClass() throws ClassNotFoundException {
            return Class.forName(decode('\uc7d5', "", "", 0, "").intern());
        }

        /**
         * Decodes a string by stepping a cipher state through {@link CharCipher}.
         */
        private static String decode(char mask, String keySource, String cipherSource, int step, String stateSource) {
            char[] state = stateSource != null ? stateSource.toCharArray() : null;
            char[] cipher = cipherSource != null ? cipherSource.toCharArray() : null;
            char[] key = keySource != null ? keySource.toCharArray() : null;
            char[] stateCopy = state.clone();
            char[] keyCopy = key.clone();
            stateCopy[0] ^= mask;
            keyCopy[2] += (char) step;
            int length = cipher.length;
            char[] out = new char[length];
            for (int i = 0; i < length; i++) {
                CipherState.advance(stateCopy, keyCopy, i);
                out[i] = (char) (cipher[i] ^ stateCopy[(i + 3) % 4] ^ decodeMask);
            }
            return new String(out);
        }
    }

    /**
     * Bridge that references the Kochava listener interfaces directly.
     */
    static final class ModernClassLookup extends LegacyClassLookup {

        private ModernClassLookup() { }

        /**
         * References the listener interface directly.
         * @throws ClassNotFoundException
         */
        @Override
        protected final Class getListenerClass() throws ClassNotFoundException {
            return AttributionListener.class;
        }

        /**
         * References the update listener interface directly.
         * @throws ClassNotFoundException
         */
        @Override
        protected final Class getUpdateListenerClass() throws ClassNotFoundException {
            return AttributionUpdateListener.class;
        }
    }

    /**
     * Obtains the listener class to use.
     */
    protected abstract Class getListenerClass() throws ClassNotFoundException;

    /**
     * Obtains the update listener class to use.
     */
    protected abstract Class getUpdateListenerClass() throws ClassNotFoundException;

    /**
     * Whether we have the listener or not.
     */
    final boolean hasListener() {
        try {
            getListenerClass();
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether we have the update listener or not.
     */
    final boolean hasUpdateListener() {
        try {
            getUpdateListenerClass();
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Begins monitoring for attribution by wrapping up any discovered Kochava tracker
     * attribution listener and forwarding all other listener calls to that one.
     */
    @Override
    public final void start(Context context, TracebackManager attributionSink) {

        // Start on the main thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new InitialStartTask(this, attributionSink));
    }

    /**
     * Reports attribution to a Traceback backend.
     * @param attributionSink The sink to report to.
     */
    static void reportAttribution(TracebackManager attributionSink) {

        String attribution = Tracker.getAttribution();
        if (attribution != null) {

            Map<String, String> mapping = new HashMap<String, String>();
            mapping.put(decode(null, "", null, 127).intern(), attribution);
            attributionSink.trackEventWithTag(decode(null, "", null, 127).intern(), mapping, readDeviceId());
        }
    }

    /**
     * Returns Kochava's device id, or null if it can't be read.
     */
    private static String readDeviceId() {
        try {
            return Tracker.getDeviceId();
        } catch (Throwable t) {
            LogUtils.LogError(decode(null, "", null, 127).intern(), decode(null, "", null, 127).intern(), t);
            return null;
        }
    }

    /**
     * Decodes a string stored in reverse order through a lookup table.
     */
    static String decode(int[] codes, String byteSource, String charSource, int offset) {
        try {
            char[] chars = charSource != null ? charSource.toCharArray() : null;
            byte[] bytes = byteSource != null ? byteSource.getBytes("") : null;
            char[] table = decodeTable;
            int shift = decodeShift;
            if (decodeFromBytes) {
                int length = bytes.length;
                char[] out = new char[length];
                for (int i = 0; i < length; i++) {
                    out[i] = (char) (table[bytes[length - 1 - i] + offset] - shift);
                }
                return new String(out);
            }
            if (decodeFromChars) {
                int length = chars.length;
                char[] out = new char[length];
                for (int i = 0; i < length; i++) {
                    out[i] = (char) (table[chars[length - 1 - i] - offset] - shift);
                }
                return new String(out);
            }
            int length = codes.length;
            char[] out = new char[length];
            for (int i = 0; i < length; i++) {
                out[i] = (char) (table[codes[length - 1 - i] - offset] - shift);
            }
            return new String(out);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * A class to wrap up any listener implementation of AttributionListener to add Traceback interception of updates.
     */
    final class ListenerWrapper implements AttributionListener {

        private static long decodeKey = 8091993443187000142L;
        private static char[] decodeTable = {};

        // Kochava Listener to proxy up to.
        private AttributionListener listenerDelegate;
        private TracebackManager attributionSink;

        ListenerWrapper(AttributionListener delegate, TracebackManager attributionSink) {
            this.listenerDelegate = delegate;
            this.attributionSink = attributionSink;
        }

        @Override
        public void onAttributionReceived(final String attribution) {

            try {
                reportAttribution(attributionSink);
            }
            catch (Throwable t) {

                TraceLogger.logError(
                        decode(0, 23, '\0').intern(),
                        decode(23, 30, '\ud94d').intern(),
                        t, false);
            }

            if (listenerDelegate != null) {
                listenerDelegate.onAttributionReceived(attribution);
            }
        }

        /**
         * Decodes a slice of the table with a position-dependent key.
         */
        private static String decode(int start, int length, char mask) {
            char[] out = new char[length];
            for (int i = 0; i < length; i++) {
                out[i] = (char) (decodeTable[start + i] ^ i * decodeKey ^ mask);
            }
            return new String(out);
        }
    }

    /**
     * A class to wrap up any listener implementation of AttributionUpdateListener to add Traceback interception of updates.
     */
    final class UpdateListenerWrapper implements AttributionUpdateListener {

        private static char[] decodeTable = {};
        private static boolean decodeFromBytes = true;
        private static boolean decodeFromChars = true;
        private static int decodeShift = 180;

        // Kochava Listener to proxy up to.
        private AttributionUpdateListener updateDelegate;
        private TracebackManager attributionSink;

        UpdateListenerWrapper(AttributionUpdateListener delegate, TracebackManager attributionSink) {
            this.updateDelegate = delegate;
            this.attributionSink = attributionSink;
        }

        @Override
        public void onAttributionUpdated(String attribution) {

            try {
                reportAttribution(attributionSink);
            }
            catch (Throwable t) {

                TraceLogger.logError(
                        decode(null, "", null, 127).intern(),
                        decode(null, "", null, 127).intern(),
                        t, false);
            }

            if (updateDelegate != null) {
                updateDelegate.onAttributionUpdated(attribution);
            }
        }

        /**
         * Decodes a string stored in reverse order through a lookup table.
         */
        private static String decode(int[] codes, String byteSource, String charSource, int offset) {
            char[] chars = charSource != null ? charSource.toCharArray() : null;
            byte[] bytes;
            try {
                bytes = byteSource != null ? byteSource.getBytes("") : null;
            } catch (UnsupportedEncodingException e) {
                throw sneakyThrow(e);
            }
            char[] table = decodeTable;
            int shift = decodeShift;
            if (decodeFromBytes) {
                int length = bytes.length;
                char[] out = new char[length];
                for (int i = 0; i < length; i++) {
                    out[i] = (char) (table[bytes[length - 1 - i] + offset] - shift);
                }
                return new String(out);
            }
            if (decodeFromChars) {
                int length = chars.length;
                char[] out = new char[length];
                for (int i = 0; i < length; i++) {
                    out[i] = (char) (table[chars[length - 1 - i] - offset] - shift);
                }
                return new String(out);
            }
            int length = codes.length;
            char[] out = new char[length];
            for (int i = 0; i < length; i++) {
                out[i] = (char) (table[codes[length - 1 - i] - offset] - shift);
            }
            return new String(out);
        }
    }
}
