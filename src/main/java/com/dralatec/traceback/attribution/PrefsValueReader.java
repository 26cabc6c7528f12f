/*
 * Lazily reads one string from the app's private SharedPreferences and caches it in static fields,
 * guarded by a runtime check on whether a named class can be loaded. getStoredValue runs that
 * check once and stores one of two marker strings in classCheckResult. It reads the preference
 * only when that marker equals the success marker. Every string it needs is rebuilt by decode from
 * its numeric parameters.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

public final class PrefsValueReader {
    /**
     * Rolling values; each update reduces a nonnegative sum modulo 128, so both stay in 0..127,
     * and their parity selects between branches below.
     */
    private static int counter = 0;
    private static int lastCounter = 1;
    private static int shift = 25;
    private static String prefsValue = null;
    /**
     * Cached outcome of the class check; once set, the check is not repeated, even while
     * prefsValue is still null.
     */
    private static String classCheckResult = null;

    static {
        int downCounter = lastCounter + 83;
        counter = downCounter % 128;
    }

    public static String getStoredValue(Context context) {
        int downCounter = counter + 47;
        lastCounter = downCounter % 128;
        if (prefsValue == null) {
            int downCounter2 = lastCounter + 47;
            counter = downCounter2 % 128;
            boolean needsClassCheck;
            if (downCounter2 % 2 != 0) {
                String result = classCheckResult;
                int nullLength = ((Object[]) null).length;
                needsClassCheck = result == null;
            } else {
                needsClassCheck = classCheckResult == null;
            }
            if (needsClassCheck) {
                // The result depends on whether a class is present at runtime
                try {
                    // If the class loads, the success marker is cached; any Throwable, such as
                    // ClassNotFoundException, caches the other marker instead.
                    Class.forName(decode(25, true, "", 13, 121).intern());
                    classCheckResult = decode(4, false, "", 4, 137).intern();
                } catch (Throwable ignored) {
                    classCheckResult = decode(5, true, "", 3, 129).intern();
                }
            }
            // Uses the same decode arguments as the success marker, so the preference is read only
            // when the class loaded.
            if (classCheckResult.equals(decode(4, false, "", 4, 137).intern())) {
                // getString returns null for an absent key, which leaves prefsValue null, so a
                // later call tries the read again.
                prefsValue = context.getSharedPreferences(decode(8, true, "", 4, 129).intern(), Context.MODE_PRIVATE).getString(decode(4, true, "", 2, 134).intern(), null);
            }
        }
        return prefsValue;
    }

    // Shifts each char, optionally rotates the array left by rotation and reverses it.
    private static String decode(int length, boolean reverse, String encoded, int rotation, int offset) {
        char[] source;
        if (encoded != null) {
            int downCounter = counter + 29;
            lastCounter = downCounter % 128;
            source = encoded.toCharArray();
            if (downCounter % 2 == 0) {
                int nullLength = ((Object[]) null).length;
            }
        } else {
            source = null;
        }
        // Each output char is the source char plus offset minus shift, wrapped to 16 bits; with
        // shift 25 and offset 121, every char rises by 96.
        char[] shifted = new char[length];
        for (int index = 0; index < length; index++) {
            shifted[index] = (char) (source[index] + offset);
            shifted[index] -= shift;
            int downCounter2 = lastCounter + 69;
            counter = downCounter2 % 128;
        }
        if (rotation > 0) {
            int downCounter3 = counter + 17;
            lastCounter = downCounter3 % 128;
            char[] copy = new char[length];
            if (downCounter3 % 2 != 0) {
                // A left rotation: with rotation 1 and length 4, [a,b,c,d] becomes [b,c,d,a].
                System.arraycopy(shifted, 0, copy, 0, length);
                System.arraycopy(copy, 0, shifted, length - rotation, rotation);
                System.arraycopy(copy, rotation, shifted, 0, length - rotation);
            } else {
                System.arraycopy(shifted, 1, copy, 1, length);
                System.arraycopy(copy, 0, shifted, length >>> rotation, rotation);
                System.arraycopy(copy, rotation, shifted, 0, length * rotation);
            }
        }
        char[] result;
        // Reversal runs after rotation, so [b,c,d,a] becomes [a,d,c,b]; without reverse, the
        // shifted array itself becomes the string.
        if (reverse) {
            int downCounter4 = lastCounter + 89;
            counter = downCounter4 % 128;
            result = new char[length];
            int downCounter5 = counter + 83;
            lastCounter = downCounter5 % 128;
            for (int index = 0; index < length; index++) {
                result[index] = shifted[length - index - 1];
            }
        } else {
            result = shifted;
        }
        String decoded = new String(result);
        int downCounter6 = counter + 99;
        lastCounter = downCounter6 % 128;
        if (downCounter6 % 2 == 0) {
            int nullLength = ((Object[]) null).length;
        }
        return decoded;
    }
}
