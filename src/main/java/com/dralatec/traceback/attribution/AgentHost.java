/*
 * Implements IAgent by delegating. Rule setup and frame listeners go to the ConnectorManager in
 * manager, and rule removal goes straight to the ViewTracker. Script calls go to a WebViewBridge
 * built on the application context. The JSON, reflection, URL, time and error helpers go to
 * JsonHelper, TraceUtils and TraceLogger. The constructor does not set manager, so it must be
 * assigned before any setup or frame-listener method runs, or those calls throw
 * NullPointerException.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.dralatec.traceback.FieldDefinitionBuilder;
import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.ViewFilter;

import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * The agent that the library hands its connectors: their thread, their rules and frame listeners through the
 * connector manager, and the library's helpers.
 */
final class AgentHost implements IAgent {
    private final Handler connectorHandler;
    private final ViewTracker viewTracker;
    /**
     * Package-private and mutable, and it stays null until code in the package assigns it.
     */
    ConnectorManager manager;
    private final WebViewBridge webViewBridge;

    AgentHost(Context context, Handler connectorHandler, ViewTracker viewTracker) {
        this.connectorHandler = connectorHandler;
        this.viewTracker = viewTracker;
        // Built at construction on the application context, so the bridge holds no activity.
        this.webViewBridge = new WebViewBridge(context.getApplicationContext());
    }

    @Override
    public final Handler getConnectorHandler() {
        return connectorHandler;
    }

    @Override
    public final void setupViewListeners(JSONObject rule) {
        // View rules and activity rules both go to manager.track; only the filtered overload uses
        // trackFiltered.
        manager.track(rule);
    }

    @Override
    public final void setupViewListeners(JSONObject rule, ViewFilter filter) {
        manager.trackFiltered(rule, filter);
    }

    @Override
    public final void removeViewListeners(JSONObject rule) {
        // Removal skips the manager and goes to the ViewTracker, for view rules and activity rules
        // alike.
        viewTracker.removeRule(rule);
    }

    @Override
    public final void setupActivityListener(JSONObject rule) {
        manager.track(rule);
    }

    @Override
    public final void removeActivityListener(JSONObject rule) {
        viewTracker.removeRule(rule);
    }

    @Override
    public final void setupFrameListener(FrameListener listener) {
        manager.addFrameListener(listener);
    }

    @Override
    public final void removeFrameListener(FrameListener listener) {
        manager.removeFrameListener(listener);
    }

    /** Runs the function in the bridge's WebView. */
    @Override
    public final void evaluateJs(JsCallback callback, String function, Object... args) {
        // Arguments pass through unchanged; the result or error reaches the callback through the
        // bridge.
        webViewBridge.evaluate(callback, function, args);
    }

    @Override
    public final void copyJSONEntries(JSONObject dest, JSONObject src) {
        JsonHelper.mergeJson(dest, src);
    }

    @Override
    public final void copyJSONEntries(JSONObject dest, JSONObject src, boolean removeRawUserId) {
        JsonHelper.mergeJsonFiltered(dest, src, removeRawUserId);
    }

    @Override
    public final JSONObject copyJSONObject(JSONObject src) {
        return JsonHelper.copyJson(src);
    }

    @Override
    public final JSONObject copyJSONObject(JSONObject src, boolean removeRawUserId) {
        return JsonHelper.copyJsonFiltered(src, removeRawUserId);
    }

    @Override
    public final Field getFirstFieldOfType(Object object, Class type) {
        return TraceUtils.findFieldOfType(object, type);
    }

    @Override
    public final Field getFirstFieldOfType(Class clazz, Class type) {
        return TraceUtils.findFieldByType(clazz, type);
    }

    @Override
    public final Field getFirstFieldOfType(Class clazz, Class type, int skipFields) {
        return TraceUtils.findFieldByTypeLevel(clazz, type, skipFields);
    }

    @Override
    public final Field getFirstFieldOfType(Class clazz, Class type, boolean searchInSuperclasses) {
        // The boolean only switches superclass search. The other limits stay at 0 and exact-type
        // matching is off.
        return TraceUtils.findField(clazz, type, 0, searchInSuperclasses, 0, 0, false, 0);
    }

    @Override
    public final Field getFirstFieldOfType(Class clazz, Class type, int modifiersToInclude, int modifiersToExclude) {
        // The same search with superclasses always searched and the two modifier masks passed
        // through, for example Modifier.STATIC as modifiersToExclude.
        return TraceUtils.findField(clazz, type, 0, true, modifiersToInclude, modifiersToExclude, false, 0);
    }

    @Override
    public final Field getFirstFieldWithPrefix(Class clazz, String typeNamePrefix) {
        return TraceUtils.findFieldByTypeName(clazz, typeNamePrefix);
    }

    @Override
    public final FieldDefinitionBuilder createFieldDefBuilder() {
        return TraceUtils.newDefinitionBuilder();
    }

    @Override
    public final View.OnClickListener getOnClickListener(View view) {
        return TraceUtils.getOnClickListener(view);
    }

    @Override
    public final String getQueryParameter(String url, String name) {
        return TraceUtils.getQueryParameter(url, name);
    }

    @Override
    public final String extractPackageNameFromString(String url) {
        return TraceUtils.extractIdentifier(url);
    }

    @Override
    public final long currentTimeInMilis() {
        return TraceUtils.getCalendarTime();
    }

    @Override
    public final void sendErrorForIntegration(String tag, String message, String location, Throwable error) {
        // Passes null as the data, so both overloads end in the same TraceLogger.logWithData call.
        sendErrorForIntegration(tag, message, location, error, null);
    }

    @Override
    public final void sendErrorForIntegration(String tag, String message, String location, Throwable error, JSONObject data) {
        TraceLogger.logWithData(tag, message, location, error, data);
    }
}
