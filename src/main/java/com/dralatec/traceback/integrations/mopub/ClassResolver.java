/*
 * Decides whether five ad-SDK classes can be loaded, and logs the outcome of each check. The
 * create factory picks one of two subclasses: one returns class literals directly, the other looks
 * each class up by name with Class.forName after decoding a stored name. Each verify method calls
 * its matching abstract lookup, logs a decoded message, and turns any Throwable from the lookup
 * into false. Most methods advance two shared static counters modulo 128 and branch on their
 * parity, so what a call returns can depend on the calls made before it.
 */
package com.dralatec.traceback.integrations.mopub;

import com.mopub.mobileads.HtmlBannerWebView;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.nativeads.MediaLayout;
import com.mopub.nativeads.NativeAd;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.attribution.CharCipher;

/**
 * Checks that MoPub classes are available, either through direct class references
 * or by loading encoded class names through reflection.
 */
abstract class ClassResolver {

    /**
     * decodeString reads this array at offset plus position, so every offset and length pair that
     * callers pass must stay within its bounds.
     */
    private static char[] encryptedChars = {};

    /**
     * A true argument gives the resolver that uses compile-time class literals, and false gives
     * the one that loads classes by name. Either way, the call also advances the shared counters.
     */
    static ClassResolver create(boolean noReflection) {
        int i = rotIndex + 63;
        rotIndexAlt2 = i % 128;
        ClassResolver resolver;
        if (noReflection) {
            resolver = new DirectClassResolver();
        } else {
            resolver = new ReflectiveClassResolver();
            int i2 = rotIndex + 41;
            rotIndexAlt2 = i2 % 128;
            if (i2 % 2 == 0) {
                // deliberately throws ArithmeticException
                int trap = 59 / 0;
            }
        }
        return resolver;
    }

    /**
     * The result depends on the parity of i as well as on the lookup. With odd i a successful
     * lookup returns true, and with even i it returns false. For example, with rotIndex 0, i is 9,
     * which is odd, so success returns true and rotIndexAlt2 becomes 9.
     */
    final boolean verifyInterstitial() {
        boolean available = true;
        int i = rotIndex + 9;
        rotIndexAlt2 = i % 128;
        try {
            if (i % 2 != 0) {
                interstitialClass();
                LogUtils.LogDebug(decodeString('\uadd0', 0, 30).intern(), decodeString('\u8a1c', 30, 28).intern());
            } else {
                interstitialClass();
                LogUtils.LogDebug(decodeString('\uadd0', 1, 9).intern(), decodeString('\u8a1c', 110, 46).intern());
                available = false;
            }
        } catch (Throwable e) {
            // Catching Throwable rather than only ClassNotFoundException also covers errors such
            // as NoClassDefFoundError, which a missing class referenced by literal raises.
            LogUtils.LogDebug(decodeString('\uadd0', 0, 30).intern(), decodeString('\u041f', 58, 33).intern());
            available = false;
        }
        return available;
    }

    /**
     * The result starts as false, and only the even branch sets it to true. For example, with
     * rotIndexAlt2 1, i is 30, which is even, so a successful lookup returns true and rotIndex
     * becomes 30.
     */
    final boolean verifyRewardedVideos() {
        boolean available = false;
        int i = rotIndexAlt2 + 29;
        rotIndex = i % 128;
        try {
            if (i % 2 == 0) {
                rewardedVideosClass();
                LogUtils.LogDebug(decodeString('\uadd0', 0, 30).intern(), decodeString('\0', 91, 30).intern());
                available = true;
            } else {
                rewardedVideosClass();
                LogUtils.LogDebug(decodeString('\uadd0', 0, 72).intern(), decodeString('\0', 82, 87).intern());
            }
        } catch (Throwable e) {
            LogUtils.LogDebug(decodeString('\uadd0', 0, 30).intern(), decodeString('\u8147', 121, 35).intern());
            // This early return skips the counter update below, so a failed check leaves
            // rotIndexAlt2 unchanged.
            return available;
        }
        int i2 = rotIndex + 3;
        rotIndexAlt2 = i2 % 128;
        return available;
    }

    /**
     * Returns false when the lookup throws; otherwise it logs success and goes on to the counter
     * step before returning true.
     */
    final boolean verifyHtmlBanner() {
        int i = rotIndexAlt2 + 75;
        rotIndex = i % 128;
        try {
            htmlBannerClass();
            LogUtils.LogDebug(decodeString('\uadd0', 0, 30).intern(), decodeString('\0', 156, 22).intern());
        } catch (Throwable th) {
            LogUtils.LogDebug(decodeString('\uadd0', 0, 30).intern(), decodeString('\0', 178, 27).intern());
            return false;
        }
        int i2 = rotIndexAlt2 + 125;
        rotIndex = i2 % 128;
        if (i2 % 2 != 0) {
            // deliberately throws ArithmeticException
            int trap = 44 / 0;
        }
        return true;
    }

    /**
     * Here the result follows the lookup alone: true if it returns, false if it throws.
     */
    final boolean verifyNativeAd() {
        int i = rotIndexAlt2 + 27;
        rotIndex = i % 128;
        try {
            nativeAdClass();
            LogUtils.LogDebug(decodeString('\uadd0', 0, 30).intern(), decodeString('\0', 205, 22).intern());
        } catch (Throwable th) {
            LogUtils.LogDebug(decodeString('\uadd0', 0, 30).intern(), decodeString('\u00e0', 227, 27).intern());
            return false;
        }
        int i2 = rotIndexAlt2 + 99;
        rotIndex = i2 % 128;
        return true;
    }

    /**
     * With even i, a successful lookup still returns false. With odd i, it returns true. A lookup
     * that throws always returns false.
     */
    final boolean verifyMediaLayout() {
        int i = rotIndex + 119;
        rotIndexAlt2 = i % 128;
        boolean available;
        try {
            if (i % 2 == 0) {
                mediaLayoutClass();
                LogUtils.LogDebug(decodeString('\uadd0', 1, 63).intern(), decodeString('\u2672', 18237, 22).intern());
                available = false;
            } else {
                mediaLayoutClass();
                LogUtils.LogDebug(decodeString('\uadd0', 0, 30).intern(), decodeString('\u2672', 254, 30).intern());
                available = true;
            }
        } catch (Throwable th) {
            LogUtils.LogDebug(decodeString('\uadd0', 0, 30).intern(), decodeString('\udd84', 284, 34).intern());
            return false;
        }
        int i2 = rotIndexAlt2 + 59;
        rotIndex = i2 % 128;
        if (i2 % 2 != 0) {
            // deliberately throws ArithmeticException
            int trap = 45 / 0;
        }
        return available;
    }

    /**
     * Each lookup returns the Class object or throws, and the verify methods treat any throw as
     * "unavailable".
     */
    abstract Class rewardedVideosClass() throws ClassNotFoundException;

    abstract Class mediaLayoutClass() throws ClassNotFoundException;

    abstract Class htmlBannerClass() throws ClassNotFoundException;

    abstract Class interstitialClass() throws ClassNotFoundException;

    abstract Class nativeAdClass() throws ClassNotFoundException;

    /**
     * Loads the classes by name through reflection, decoding the XOR-encoded class names first.
     */
    static final class ReflectiveClassResolver extends ClassResolver {
        /**
         * The constructor is private, so instances come only from create.
         */
        private ReflectiveClassResolver() {
        }

        @Override
        protected final Class interstitialClass() throws ClassNotFoundException {
            int i = rotIndex + 79;
            rotIndexAlt2 = i % 128;
            Class forName;
            if (i % 2 == 0) {
                forName = Class.forName(decodeClassName("").intern());
                // deliberately throws NullPointerException
                int length = ((Object[]) null).length;
            } else {
                forName = Class.forName(decodeClassName("").intern());
            }
            return forName;
        }

        @Override
        protected final Class rewardedVideosClass() throws ClassNotFoundException {
            int i = rotIndex + 15;
            rotIndexAlt2 = i % 128;
            Class forName = Class.forName(decodeClassName("").intern());
            int i2 = rotIndexAlt2 + 9;
            rotIndex = i2 % 128;
            return forName;
        }

        @Override
        protected final Class htmlBannerClass() throws ClassNotFoundException {
            int i = rotIndex + 115;
            rotIndexAlt2 = i % 128;
            Class forName = Class.forName(decodeClassName("").intern());
            int i2 = rotIndex + 83;
            rotIndexAlt2 = i2 % 128;
            if (i2 % 2 == 0) {
                // deliberately throws ArithmeticException
                int trap = 54 / 0;
            }
            return forName;
        }

        @Override
        protected final Class nativeAdClass() throws ClassNotFoundException {
            int i = rotIndex + 105;
            rotIndexAlt2 = i % 128;
            Class forName = Class.forName(decodeClassName("").intern());
            int i2 = rotIndex + 123;
            rotIndexAlt2 = i2 % 128;
            if (i2 % 2 == 0) {
                // deliberately throws NullPointerException
                ((ReflectiveClassResolver) null).hashCode();
            }
            return forName;
        }

        @Override
        protected final Class mediaLayoutClass() throws ClassNotFoundException {
            int i = rotIndex + 89;
            rotIndexAlt2 = i % 128;
            Class forName;
            if (i % 2 != 0) {
                forName = Class.forName(decodeClassName("").intern());
            } else {
                forName = Class.forName(decodeClassName("").intern());
                // deliberately throws ArithmeticException
                int trap = 45 / 0;
            }
            int i2 = rotIndexAlt2 + 117;
            rotIndex = i2 % 128;
            if (i2 % 2 != 0) {
                // deliberately throws ArithmeticException
                int trap = 84 / 0;
            }
            return forName;
        }

        /**
         * Converts the input to chars and passes them through CharCipher.transform with decodeKey.
         * The first four chars of that output then act as a rolling key and are dropped from the
         * result. The decoded array therefore needs at least four chars, or new String gets a
         * negative count.
         */
        private static String decodeClassName(String className) {
            int i = rotIndexAlt2 + 83;
            rotIndex = i % 128;
            char[] charArray = className != null ? className.toCharArray() : null;
            char[] decoded = CharCipher.transform(decodeKey, charArray);
            int i2 = 4;
            while (i2 < decoded.length) {
                int i3 = rotIndex + 55;
                rotIndexAlt2 = i3 % 128;
                int i4 = i2 - 4;
                // The long product makes the whole XOR a long, and the char cast keeps only its
                // low 16 bits. For example, at index 6 the char is XORed with decoded[2] and with
                // the low bits of 2 * decodeKey.
                decoded[i2] = (char) (decoded[i2] ^ decoded[i2 % 4] ^ (i4 * decodeKey));
                i2++;
            }
            return new String(decoded, 4, decoded.length - 4);
        }

        /**
         * These statics belong to the nested class. Inside ReflectiveClassResolver they shadow the
         * outer class's rotIndex and rotIndexAlt2, so its methods advance a separate pair of
         * counters.
         */
        private static long decodeKey = 760362543391092750L;
        private static int rotIndex = 0;
        private static int rotIndexAlt2 = 1;
    }

    /**
     * Direct compile time class reference.
     */
    static final class DirectClassResolver extends ClassResolver {
        /**
         * Class literals bind the SDK types at compile time, so a missing class shows up as an
         * Error when the literal is resolved, and the verify methods catch it.
         */
        private DirectClassResolver() {
        }

        @Override
        protected final Class interstitialClass() {
            // Each override returns its literal without touching either pair of counters.
            return MoPubInterstitial.class;
        }

        @Override
        protected final Class rewardedVideosClass() {
            return MoPubRewardedVideos.class;
        }

        @Override
        protected final Class htmlBannerClass() {
            return HtmlBannerWebView.class;
        }

        @Override
        protected final Class nativeAdClass() {
            return NativeAd.class;
        }

        @Override
        protected final Class mediaLayoutClass() {
            return MediaLayout.class;
        }
    }

    /**
     * Builds a string of exactly length chars. Char k is encryptedChars[offset + k] XORed with the
     * low 16 bits of k * xorKey and with key.
     */
    private static String decodeString(char key, int offset, int length) {
        int i = rotIndex + 17;
        rotIndexAlt2 = i % 128;
        char[] cArr = new char[length];
        // When i is even, filling starts at index 1, so cArr[0] keeps its default value of zero.
        // For example, with rotIndex 0, i is 17, which is odd, so every position from 0 is filled.
        int index = i % 2 == 0 ? 1 : 0;
        while (index < length) {
            cArr[index] = (char) (encryptedChars[offset + index] ^ (index * xorKey) ^ key);
            index++;
            int i2 = rotIndex + 63;
            rotIndexAlt2 = i2 % 128;
        }
        String str = new String(cArr);
        int i3 = rotIndexAlt2 + 41;
        rotIndex = i3 % 128;
        if (i3 % 2 != 0) {
            // deliberately throws NullPointerException
            ((ClassResolver) null).hashCode();
        }
        return str;
    }

    private static int rotIndex = 0;
    private static int rotIndexAlt2 = 1;
    /**
     * Multiplied by each char's position inside decodeString, so the same stored char decodes
     * differently at different positions.
     */
    private static long xorKey = 3597660298533226961L;
}
