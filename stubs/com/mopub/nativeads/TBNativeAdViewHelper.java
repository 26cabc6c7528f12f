// Stand-in for the MoPub SDK: only the members this project calls.
package com.mopub.nativeads;

/**
 * The project's helper on the MoPub side: hands the project the class that keeps, in a static
 * field, which native ad each view shows; that class is kept to its own package.
 */
public final class TBNativeAdViewHelper {

    private TBNativeAdViewHelper() {
    }

    public static Class<?> ˏ() {
        return NativeAdViewHelper.class;
    }
}
