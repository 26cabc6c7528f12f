// Stand-in for the MoPub SDK: only the members this project calls.
package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The banner view; the project only uses its class name.
 */
public class MoPubView extends FrameLayout {

    public MoPubView(Context context) {
        super(context);
    }
}
