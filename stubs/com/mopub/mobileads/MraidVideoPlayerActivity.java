// Stand-in for the MoPub SDK: only the members this project calls.
package com.mopub.mobileads;

import android.app.Activity;

/**
 * The activity that plays an MRAID ad's video; the project reads its intent's extras.
 */
public class MraidVideoPlayerActivity extends Activity {
}
