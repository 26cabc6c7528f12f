// Stand-in for the Appodeal SDK: only the members this project calls.
package com.appodeal.ads;

/**
 * A native ad object; the native listener reports it to {@link AdManager}.
 */
public class AdView {
}
