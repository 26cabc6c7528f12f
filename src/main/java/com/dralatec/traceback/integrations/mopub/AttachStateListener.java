/*
 * Ties a frame listener's registration to a view's window attachment: it is registered with the
 * agent on attach and removed on detach, so detached groups get no frame callbacks.
 */
package com.dralatec.traceback.integrations.mopub;

import android.view.View;

import com.dralatec.traceback.FrameListener;

final class AttachStateListener implements View.OnAttachStateChangeListener {

    private FrameAwareAdMap owner;
    private FrameListener listener;

    AttachStateListener(FrameAwareAdMap owner, FrameListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        owner.appState.getAgent().setupFrameListener(listener);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        owner.appState.getAgent().removeFrameListener(listener);
    }
}
