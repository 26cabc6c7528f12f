/*
 * One callback that is handed the ConfigManager itself, so the listener can read the new values.
 */
package com.dralatec.traceback.attribution;

/**
 * Told when the library's config has changed.
 */
interface DispatchCallback {
    void onConfigChanged(ConfigManager config);
}
