/*
 * Package-private pair of callbacks, one for each change of app visibility.
 */
package com.dralatec.traceback.attribution;

/**
 * Told by {@link AppState} when the app comes to the foreground and when it goes to the background.
 */
interface ActivityCallback {
    void onForeground();

    void onBackground();
}
