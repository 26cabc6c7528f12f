package com.dralatec.traceback.attribution;

/**
 * Told by {@link AppState} when the app goes to the background.
 */
interface ActivityCallback {
    void onBackground();
}
