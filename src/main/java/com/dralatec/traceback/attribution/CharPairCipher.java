/*
 * decrypt is package-private and throws UnsupportedOperationException on every call, whatever
 * block and four key chars it gets.
 */
package com.dralatec.traceback.attribution;

/**
 * Deciphers a pair of chars of a hidden string. The hidden strings are not restored, so it deciphers nothing.
 */
final class CharPairCipher {
    static void decrypt(char[] block, char key0, char key1, char key2, char key3) {
        throw new UnsupportedOperationException("The hidden strings are not restored");
    }
}
