/*
 * Tracks one WebView for a connector rule and sends its events to LocalEventManager. The
 * constructor puts a BridgeWebViewClient, built around the view's existing client, in front of the
 * view and listens for attach changes. The remaining methods run the rule's script, post events
 * and answer questions about the rule. Every posted event gets the page URL through prepareEvent
 * and a name made of an event-type key, the rule separator and the rule's name. Queued events stay
 * in a locked list until the next attach; detaching does nothing.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.WebViewClientWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks a WebView that a connector's rule matched: puts a {@link BridgeWebViewClient} in front of its client, installs
 * the rule's script in its pages, and posts the rule's events for what the script and the page report. Events that
 * arrive while the view is off the window wait until it is attached.
 */
final class WebViewTracker implements View.OnAttachStateChangeListener {
    /**
     * Application context, taken in the constructor, so the tracker holds no Activity;
     * getViewExtras finds the Activity again for each post.
     */
    private final Context context;
    private final JSONObject rule;
    private final WebView webView;
    private final BridgeWebViewClient client;
    /**
     * Events waiting for attach; every access holds the tracker's lock, in queueLocalEvent and in
     * onViewAttachedToWindow.
     */
    private final List<JSONObject> queuedEvents = new ArrayList<JSONObject>();

    WebViewTracker(Context context, JSONObject rule, WebView webView) {
        this.context = context.getApplicationContext();
        this.rule = rule;
        this.webView = webView;
        // The view's current client is wrapped, so its callbacks still reach it; a rule without
        // RULE_SCRIPT gives the empty string from optString.
        this.client = new BridgeWebViewClient(this, webView.getWebViewClient(), rule.optString(EventKeys.RULE_SCRIPT));
        webView.setWebViewClient(client);
        // Adding the listener does not fire it, so a view that is already attached only drains the
        // queue after it is detached and attached again.
        webView.addOnAttachStateChangeListener(this);
    }

    final void injectScript(WebView view) {
        // A rule with no script means nothing is evaluated.
        if (!TextUtils.isEmpty(client.installBridgeJS)) {
            view.evaluateJavascript(client.installBridgeJS, null);
        }
    }

    final boolean isReady() {
        return webView.isAttachedToWindow();
    }

    /**
     * Only stores the event: the view and extras are dropped, and onViewAttachedToWindow later
     * posts it with the tracked view and its Activity.
     */
    final synchronized void queueLocalEvent(JSONObject event, WebView view, Object extras) {
        queuedEvents.add(event);
    }

    final void postLocalEvent(JSONObject event, WebView view, Object extras) {
        // For a rule named banner the event name is INTG_AD_DISPLAYED, then RULE_SEPARATOR, then
        // banner.
        LocalEventManager.post(context, EventKeys.INTG_AD_DISPLAYED + EventKeys.RULE_SEPARATOR + getEventNameSuffix(),
                prepareEvent(event), view, extras);
    }

    final void postWebEvent(JSONObject event, WebView view, WebViewClientWrapper client, Object extras) {
        // Web events use the clicked key and also pass on the wrapper client.
        LocalEventManager.post(context, EventKeys.INTG_AD_CLICKED + EventKeys.RULE_SEPARATOR + getEventNameSuffix(),
                prepareEvent(event), view, client, extras);
    }

    final String getEventNameSuffix() {
        return rule.optString(EventKeys.RULE_NAME);
    }

    /** Adds the page's URL to an event that doesn't carry one. */
    final JSONObject prepareEvent(JSONObject event) {
        try {
            // Changes the event in place: an existing URL is kept, otherwise the tracked view's
            // current URL is added, even when the event came from another view.
            if (!event.has(EventKeys.URL)) {
                event.put(EventKeys.URL, webView.getUrl());
            }
        } catch (JSONException ignored) {
            // The key is a constant, so this cannot happen
        }
        return event;
    }

    final boolean shouldOpenIntentUrls() {
        return rule.optBoolean(EventKeys.RULE_OPENS_INTENT_URLS);
    }

    final boolean isExpectingPageChange() {
        return rule.optBoolean(EventKeys.RULE_EXPECTS_PAGE_CHANGE);
    }

    final boolean hasPageUrl() {
        return !TextUtils.isEmpty(rule.optString(EventKeys.RULE_PAGE_URL));
    }

    /** The URL prefixes that count as the ad opening a page; with none, every page change counts. */
    final List<String> getOpenCodes() {
        return JsonHelper.readStringList(rule, EventKeys.RULE_OPEN_CODES, new ArrayList<String>());
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        List<JSONObject> events;
        // Copy and clear under the lock, then post outside it, so an event queued during posting
        // goes into the emptied list and is neither lost nor hit by a concurrent change to the
        // list.
        synchronized (this) {
            events = new ArrayList<JSONObject>(queuedEvents);
            queuedEvents.clear();
        }
        for (JSONObject event : events) {
            postLocalEvent(event, webView, getViewExtras(webView));
        }
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
    }

    /** The parameters of a bridge URL's query, as JSON. */
    static JSONObject parseParams(String encodedParams) {
        JSONObject params = new JSONObject();
        // The leading ? makes Uri read the whole string as a query, so a=1&b=x%20y gives
        // {"a":"1","b":"x y"}; a repeated name keeps only its first value.
        Uri uri = Uri.parse("?" + encodedParams);
        for (String name : uri.getQueryParameterNames()) {
            try {
                params.put(name, uri.getQueryParameter(name));
            } catch (JSONException ignored) {
                // A name from a parsed query is never null
            }
        }
        return params;
    }

    /** The Activity that shows the view, handed on with its events; null when it isn't shown by one. */
    static Activity getViewExtras(WebView view) {
        Context context = view.getContext();
        // Activity is itself a ContextWrapper, so the walk goes through wrapper layers until it
        // meets one; an application context or a non-wrapper context ends the walk with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
