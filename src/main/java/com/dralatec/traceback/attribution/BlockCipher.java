/*
 * Its one static method throws UnsupportedOperationException on every call and leaves the block
 * and key arrays untouched.
 */
package com.dralatec.traceback.attribution;

/**
 * Deciphers a block of four chars of a hidden string. The hidden strings are not restored, so it deciphers nothing.
 */
public final class BlockCipher {
    public static void transform(char[] block, int[] key, boolean encrypt) {
        throw new UnsupportedOperationException("The hidden strings are not restored");
    }
}
