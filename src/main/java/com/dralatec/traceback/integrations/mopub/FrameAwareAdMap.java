/*
 * Replaces a renderer's view map: every put, including a repeated key, registers a new frame
 * listener for the ViewGroup key and an attach-state listener that toggles it, before storing the
 * entry.
 */
package com.dralatec.traceback.integrations.mopub;

import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

final class FrameAwareAdMap extends WeakHashMap {

    final AppState appState;

    FrameAwareAdMap(AppState appState, Map map) {
        super();
        this.appState = appState;
        putAll(map);
    }

    @Override
    public Object put(Object key, Object value) {
        // Keys must be ViewGroups; any other key throws here.
        ViewGroup group = (ViewGroup) key;

        WeakReference groupRef = new WeakReference(group);
        AdRefreshFrameListener listener = new AdRefreshFrameListener(this, groupRef);
        appState.getAgent().setupFrameListener(listener);

        group.addOnAttachStateChangeListener(new AttachStateListener(this, listener));

        return super.put(key, value);
    }
}
