// Stand-in for the MoPub SDK: only the members this project calls.
package com.mopub.mobileads;

import android.app.Activity;

/**
 * The activity that shows a full-screen MRAID ad.
 */
public class MraidActivity extends Activity {
}
