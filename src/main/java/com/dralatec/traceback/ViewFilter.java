/*
 * Predicate passed with a rule to IAgent.setupViewListeners; returning false drops the view.
 */
package com.dralatec.traceback;

import android.view.View;

/**
 * Chooses which of the views that a tracking rule matches are kept.
 */
public interface ViewFilter {
    boolean shouldKeep(View view);
}
