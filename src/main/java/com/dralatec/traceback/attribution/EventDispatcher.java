/*
 * Every dispatch variant ends in the same path. The rule is added to the view tracker, with a
 * filter only in the ViewFilter overload, and the tracker is registered with the frame dispatcher
 * so it is called on frames. Other frame listeners can be added to or removed from that same
 * dispatcher directly.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

import com.dralatec.traceback.EventExpander;
import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.ViewFilter;

import org.json.JSONObject;

/**
 * Hands the connectors' rules to the view tracker, and their frame listeners to the frame dispatcher. Every form sets
 * the rule up; the rule itself says what it tracks. The tracker looks through the views on each frame once it has a
 * rule.
 */
final class EventDispatcher {
    private final ViewTracker viewTracker;
    private final FrameDispatcher frameDispatcher;

    EventDispatcher(Context context, ViewTracker viewTracker, ConfigManager config, AppState appState, EventQueue queue) {
        this.viewTracker = viewTracker;
        // Each EventDispatcher builds its own frame dispatcher from the context and app state.
        this.frameDispatcher = new FrameDispatcher(context, appState);
    }

    final void dispatch(JSONObject rule, EventExpander expander) {
        // Goes through the filtered overload with a null filter, so every view of the rule's class
        // is kept.
        dispatch(rule, (ViewFilter) null);
    }

    final void dispatch(JSONObject rule, ViewFilter filter) {
        viewTracker.addRule(rule, filter);
        // The tracker is registered here rather than in the constructor, so frames reach it only
        // once a rule has been dispatched.
        frameDispatcher.addListener(viewTracker);
    }

    final void dispatchRaw(JSONObject rule) {
        dispatch(rule, (ViewFilter) null);
    }

    final void dispatchNoFilter(JSONObject rule) {
        dispatch(rule, (ViewFilter) null);
    }

    final void dispatchPlain(JSONObject rule) {
        dispatch(rule, (ViewFilter) null);
    }

    final void dispatchSimple(JSONObject rule) {
        dispatch(rule, (ViewFilter) null);
    }

    final void dispatchAll(JSONObject rule) {
        dispatch(rule, (ViewFilter) null);
    }

    final void addFrameListener(FrameListener listener) {
        frameDispatcher.addListener(listener);
    }

    final void removeFrameListener(FrameListener listener) {
        frameDispatcher.removeListener(listener);
    }
}
