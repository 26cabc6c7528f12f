/*
 * Both methods may throw UnsupportedEncodingException, so whoever delivers the result must handle
 * it.
 */
package com.dralatec.traceback;

import java.io.UnsupportedEncodingException;

/**
 * Receives the result of a JavaScript evaluation, or its error.
 */
public interface JsCallback {
    void onResult(String result) throws UnsupportedEncodingException;

    void onError(String error) throws UnsupportedEncodingException;
}
