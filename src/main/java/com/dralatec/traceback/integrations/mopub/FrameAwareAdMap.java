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
        ViewGroup groupRef = (ViewGroup) key;

        WeakReference weakRef = new WeakReference(groupRef);
        AdRefreshFrameListener listener = new AdRefreshFrameListener(this, weakRef);
        appState.getAgent().setupFrameListener(listener);

        groupRef.addOnAttachStateChangeListener(new AttachStateListener(this, listener));

        return super.put(key, value);
    }
}
