// Stand-in for the MoPub SDK: only the members this project calls.
package com.mopub.nativeads;

import android.view.View;

/**
 * A native ad that handles the clicks on its view (see {@link NativeClickHandler}).
 */
public interface ClickInterface {

    void handleClick(View view);
}
