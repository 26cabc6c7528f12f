// Stand-in for the MoPub SDK: only the members this project calls.
package com.mopub.common;

import android.app.Activity;

/**
 * The SDK's in-app browser activity; the project only uses its class name.
 */
public class MoPubBrowser extends Activity {
}
