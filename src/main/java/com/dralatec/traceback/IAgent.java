/*
 * Gives connectors the services of the library: the handler of their thread, adding and removing
 * tracking rules for views, activities and frames, running script functions, JSON copying,
 * reflective field lookup, URL helpers, the time and error reporting.
 */
package com.dralatec.traceback;

import android.os.Handler;
import android.view.View;

import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * What the library offers its connectors.
 */
public interface IAgent {
    /** The handler of the thread that connectors are initialized and called back on. */
    Handler getConnectorHandler();

    void setupViewListeners(JSONObject rule);

    void setupViewListeners(JSONObject rule, ViewFilter filter);

    void removeViewListeners(JSONObject rule);

    void setupActivityListener(JSONObject rule);

    void removeActivityListener(JSONObject rule);

    void setupFrameListener(FrameListener listener);

    void removeFrameListener(FrameListener listener);

    /** Runs the named function of the loaded scripts with the arguments, and hands its result to the callback. */
    void evaluateJs(JsCallback callback, String function, Object... args);

    void copyJSONEntries(JSONObject dest, JSONObject src);

    void copyJSONEntries(JSONObject dest, JSONObject src, boolean removeRawUserId);

    JSONObject copyJSONObject(JSONObject src);

    JSONObject copyJSONObject(JSONObject src, boolean removeRawUserId);

    /**
     * The overloads differ in what bounds the search: an object, a class, a number of matches to
     * skip, whether superclasses are searched, or include and exclude modifier masks.
     */
    Field getFirstFieldOfType(Object object, Class type);

    Field getFirstFieldOfType(Class clazz, Class type);

    Field getFirstFieldOfType(Class clazz, Class type, int skipFields);

    Field getFirstFieldOfType(Class clazz, Class type, boolean searchInSuperclasses);

    Field getFirstFieldOfType(Class clazz, Class type, int modifiersToInclude, int modifiersToExclude);

    Field getFirstFieldWithPrefix(Class clazz, String typeNamePrefix);

    /**
     * The returned builder makes the FieldDefinition that a connector passes to
     * ConnectorAdListener.getObject.
     */
    FieldDefinitionBuilder createFieldDefBuilder();

    View.OnClickListener getOnClickListener(View view);

    String getQueryParameter(String url, String name);

    String extractPackageNameFromString(String url);

    long currentTimeInMilis();

    void sendErrorForIntegration(String tag, String message, String location, Throwable error);

    /**
     * The four-argument overload behaves like this one with null data.
     */
    void sendErrorForIntegration(String tag, String message, String location, Throwable error, JSONObject data);
}
