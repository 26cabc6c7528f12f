/*
 * One callback, added and removed through IAgent's setupFrameListener and removeFrameListener.
 */
package com.dralatec.traceback;

/**
 * Called on every frame while it is registered.
 */
public interface FrameListener {
    void onFrameChanged();
}
