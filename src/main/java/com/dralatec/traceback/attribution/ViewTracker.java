/*
 * Keeps rules in insertion order, keyed by their serialized JSON. A resumed activity triggers a
 * frame request through a local event, and a destroyed activity of a rule's class posts a close
 * event for that rule. On each frame the rule list is copied under the lock and the current
 * activity's views are walked without it. Each rule remembers, through weak keys, the views it has
 * already tracked.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.ViewFilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Finds what the connectors' rules name. On each frame it looks through the current activity: an activity of a rule's
 * class, or a view of it that the rule's filter keeps, is tracked once. Its WebViews get a {@link WebViewTracker};
 * a view without any is reported displayed at once. An activity of a rule's class is reported closed when it ends.
 */
final class ViewTracker implements FrameListener {
    private final Context context;
    private final AppState appState;
    /**
     * Insertion order decides the order in which rules are checked on a frame; the key is
     * json.toString().
     */
    private final Map<String, Rule> rules = new LinkedHashMap<String, Rule>();

    ViewTracker(Context context, AppState appState) {
        this.context = context.getApplicationContext();
        this.appState = appState;
        TraceUtils.registerReceiver(this.context, EventKeys.ACTIVITY_RESUMED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject json, Object... objects) {
                // Posts a frame request so a newly resumed activity is scanned promptly.
                LocalEventManager.post(ViewTracker.this.context, EventKeys.EVENT_FRAME_REQUEST, new JSONObject());
            }
        });
        TraceUtils.registerReceiver(this.context, EventKeys.ACTIVITY_DESTROYED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject json, Object... objects) {
                // The first event argument is taken as the destroyed Activity. A close is posted
                // for every rule whose class the activity is or extends, whether or not that
                // activity was tracked.
                Activity activity = (Activity) getParam(0, objects);
                for (Rule rule : getRules()) {
                    if (isA(activity, rule.className)) {
                        post(EventKeys.INTG_AD_CLOSED, rule, activity.getWindow().getDecorView(), activity);
                    }
                }
            }
        });
    }

    final synchronized void addRule(JSONObject json, ViewFilter filter) {
        // Adding the same JSON again replaces the rule with a new one whose tracked set is empty,
        // so its views can be reported again.
        rules.put(json.toString(), new Rule(json, filter));
    }

    final synchronized void removeRule(JSONObject json) {
        rules.remove(json.toString());
    }

    private synchronized List<Rule> getRules() {
        // A copy, so rules added or removed during a frame do not disturb the loop, and the lock
        // is not held while views are walked.
        return new ArrayList<Rule>(rules.values());
    }

    @Override
    public final void onFrameChanged() {
        Activity activity = appState.getCurrentActivity();
        if (activity == null) {
            return;
        }
        View root = activity.getWindow().getDecorView();
        for (Rule rule : getRules()) {
            // An activity match tracks the whole decor view and skips the view search; the rule's
            // filter is never applied to activities.
            if (isA(activity, rule.className)) {
                track(rule, root, activity);
            } else {
                findViews(rule, root, activity);
            }
        }
    }

    private void findViews(Rule rule, View view, Activity activity) {
        // A view that matches and passes the filter is tracked and its children are not searched,
        // so views of the class nested inside it are not tracked separately. A matching view that
        // the filter rejects still has its children searched.
        if (isA(view, rule.className) && (rule.filter == null || rule.filter.shouldKeep(view))) {
            track(rule, view, activity);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                findViews(rule, group.getChildAt(i), activity);
            }
        }
    }

    private void track(Rule rule, View view, Activity activity) {
        // put returns the previous value, so a non-null result means this view was already tracked
        // and nothing is posted again. Weak keys let views be collected once they are gone.
        if (rule.tracked.put(view, Boolean.TRUE) != null) {
            return;
        }
        List<WebView> webViews = new ArrayList<WebView>();
        collectWebViews(view, webViews);
        // Only a view with no WebViews is reported as displayed here; views that hold WebViews
        // post nothing at this point, and each of their WebViews gets its own WebViewTracker.
        if (webViews.isEmpty()) {
            post(EventKeys.INTG_AD_DISPLAYED, rule, view, activity);
        }
        for (WebView webView : webViews) {
            // The tracker is created for its side effects; no reference to it is kept here.
            new WebViewTracker(context, rule.json, webView);
        }
    }

    private void post(String event, Rule rule, View view, Activity activity) {
        // Example: the rule {"class":"a.B","name":"banner"} posts
        // "com.dralatec.traceback.INTG_AD_DISPLAYED:banner" with the view and activity as
        // arguments.
        LocalEventManager.post(context, event + EventKeys.RULE_SEPARATOR + rule.json.optString(EventKeys.RULE_NAME),
                new JSONObject(), view, activity);
    }

    private static void collectWebViews(View view, List<WebView> webViews) {
        if (view instanceof WebView) {
            webViews.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectWebViews(group.getChildAt(i), webViews);
            }
        }
    }

    /** Whether the object's class, or one of its superclasses, has the name. */
    private static boolean isA(Object object, String className) {
        // Walks the superclasses up to Object, comparing exact names, so interfaces never match
        // and nested classes must be named with "$".
        for (Class type = object.getClass(); type != null; type = type.getSuperclass()) {
            if (type.getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    private static final class Rule {
        final JSONObject json;
        final ViewFilter filter;
        final String className;
        final Map<View, Boolean> tracked = new WeakHashMap<View, Boolean>();

        Rule(JSONObject json, ViewFilter filter) {
            this.json = json;
            this.filter = filter;
            // An empty string when the rule has no class key, which matches no class.
            this.className = json.optString(EventKeys.RULE_CLASS);
        }
    }
}
