/*
 * Each of the four methods throws UnsupportedOperationException for any argument, so a caller gets
 * an exception instead of a number. The class keeps no state.
 */
package com.dralatec.traceback.attribution;

/**
 * The grid arithmetic that the hidden strings are decoded with. The hidden strings are not restored, so it computes nothing.
 */
final class GridMath {
    static int divide(int value, int size) {
        throw new UnsupportedOperationException("The hidden strings are not restored");
    }

    static int remainder(int value, int size) {
        throw new UnsupportedOperationException("The hidden strings are not restored");
    }

    static int wrapIndex(int value, int size) {
        throw new UnsupportedOperationException("The hidden strings are not restored");
    }

    static int multiplyAdd(int row, int column, int size) {
        throw new UnsupportedOperationException("The hidden strings are not restored");
    }
}
