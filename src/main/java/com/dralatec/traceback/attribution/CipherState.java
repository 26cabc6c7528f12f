/*
 * advance throws UnsupportedOperationException on every call and changes neither the state array
 * nor the key array.
 */
package com.dralatec.traceback.attribution;

/**
 * Advances the key stream that the hidden strings are decoded with. The hidden strings are not restored, so it decodes nothing.
 */
public final class CipherState {
    public static void advance(char[] state, char[] key, int index) {
        throw new UnsupportedOperationException("The hidden strings are not restored");
    }
}
