/*
 * transform throws UnsupportedOperationException on every call, so it returns no array for any
 * seed.
 */
package com.dralatec.traceback.attribution;

/**
 * Deciphers the chars of a hidden string with a seed. The hidden strings are not restored, so it deciphers nothing.
 */
public final class CharCipher {
    public static char[] transform(long seed, char[] data) {
        throw new UnsupportedOperationException("The hidden strings are not restored");
    }
}
