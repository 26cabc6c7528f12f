/*
 * Carries messages from page script in a WebView to the owning tracker and reports page changes.
 * Each navigation passes through shouldOverrideUrlLoading. URLs that start with a bridge prefix
 * are split into a command and a query and dispatched to WebViewTracker. Other URLs may produce a
 * page event in handleUrl, may then be launched as an intent, and otherwise go to the wrapped
 * client. onPageStarted and onPageFinished reinject the tracker script and set the flags that
 * shouldProcessPage reads. Constant strings are rebuilt at runtime by decode.
 */
package com.dralatec.traceback.attribution;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.RequiresApi;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

final class BridgeWebViewClient extends WrappedWebViewClient {

    /**
     * Multiplied by each character's position in decode, so every position is masked by a
     * different value.
     */
    private static long sKey = 4731054232704814729L;
    private static char[] sEncodedChars = {};

    /**
     * Tracker that receives all events, injects the script and supplies the settings this client
     * consults.
     */
    private WebViewTracker owner;
    /**
     * Set from the wrapped client's verdict at the end of shouldOverrideUrlLoading, so handleUrl,
     * which runs earlier in the same call, sees the value left by the previous navigation.
     */
    private boolean mUrlHandled =false;
    private boolean mPageLoading = false;
    private boolean mPageLoaded = false;
    /**
     * Recorded at most once by the page callbacks and handleUrl, but overwritten by each
     * local-event bridge command; shouldProcessPage compares against it.
     */
    private String mOriginalUrl = null;

    BridgeWebViewClient(WebViewTracker webViewTracker, WebViewClient wrappedWebViewClient, String installBridgeJS) {
        super(wrappedWebViewClient, installBridgeJS);
        this.owner = webViewTracker;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        try {
            mPageLoading = true;
            // The script is injected both when a page starts and when it finishes.
            owner.injectScript(view);
        } catch (Throwable e) {
            TraceLogger.logError(decode(0, 22, '\0').intern(), decode(22, 22, '\uf6dd').intern(), e, false);
        }
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        try {
            owner.injectScript(webView);
            mPageLoading = false;
            mUrlHandled = false;
            mPageLoaded = true;
            // Only the first finished page sets the value, so later loads are compared against
            // that first page.
            if (mOriginalUrl == null) {
                mOriginalUrl = webView.getOriginalUrl();
            }
        } catch (Throwable e) {
            TraceLogger.logError(decode(0, 22, '\0').intern(), decode(44, 23, '\0').intern(), e, false);
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            // Bridge URLs are consumed (true) unless the wrapped client is itself a
            // WrappedWebViewClient, which then decides.
            if (this.handleBridgeUrl(view, url)) {
                if (getWrappedWebViewClient() instanceof WrappedWebViewClient){
                    return getWrappedWebViewClient().shouldOverrideUrlLoading(view, url);
                }
                return true;
            }
            handleUrl(view, url);
        } catch (Throwable e) {
            TraceLogger.logError(decode(0, 22, '\0').intern(), decode(67, 36, '\0').intern(), e, false);
        }
        if (!skipsIntentHandling() && owner.shouldOpenIntentUrls()) {
            // With intent handling on, the result is whatever launchIntentUrl returns, and the
            // wrapped client is never asked.
            return launchIntentUrl(view, url);
        }
        // The flag is the inverse of the wrapped client's result, so the method returns exactly
        // what the wrapped client returned.
        mUrlHandled = !super.shouldOverrideUrlLoading(view, url);
        if (!mUrlHandled)
            return true;
        return false;
    }

    @RequiresApi(android.os.Build.VERSION_CODES.N)
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Same flow as the String overload, using the request's URL text.
        String requestString = request.getUrl().toString();
        try {
            if (this.handleBridgeUrl(view, requestString)) {
                if (getWrappedWebViewClient() instanceof WrappedWebViewClient)
                    return getWrappedWebViewClient().shouldOverrideUrlLoading(view, request);
                return true;
            }
            handleUrl(view, requestString);
        } catch (Throwable e) {
            TraceLogger.logError(decode(0, 22, '\0').intern(), decode(103, 36, '\0').intern(), e, false);
        }
        if (!skipsIntentHandling() && owner.shouldOpenIntentUrls()) {
            return launchIntentUrl(view, requestString);
        }
        // Here the request object, not just the URL, is passed on to the wrapped client.
        mUrlHandled = !super.shouldOverrideUrlLoading(view, request);
        if (!mUrlHandled)
            return true;
        return false;
    }

    private boolean handleBridgeUrl(WebView view, String url) {
        // Any URL with the prefix counts as handled, even when its command matches none of the
        // five branches.
        boolean handled = true;

        String tag = decode(239, 9, '\u0773').intern();

        if (url.startsWith(tag)) {
            // startsWith guarantees indexOf returns 0, so this strips only the prefix. The command
            // is the text up to the first '?' and the rest is the encoded query. Without a '?',
            // substring(0, -1) throws, and the caller logs the error.
            url = url.substring(url.indexOf(tag) + tag.length());
            String cmd = url.substring(0, url.indexOf('?'));
            String params_encoded = url.substring(url.indexOf('?') + 1);

            if (cmd.equals(decode(248, 6, '\0').intern())) {
                owner.injectScript(view);
            } else if (cmd.equals(decode(254, 6, '\0').intern())) {
                mOriginalUrl = view.getOriginalUrl();

                JSONObject event = WebViewTracker.parseParams(params_encoded);
                // Local events that arrive before the tracker is ready are queued rather than
                // posted.
                if (!owner.isReady()) {
                    owner.queueLocalEvent(event, view, WebViewTracker.getViewExtras(view));
                } else {
                    owner.postLocalEvent(event,view,WebViewTracker.getViewExtras(view));
                }
            } else if (cmd.equals(decode(260, 6, '\0').intern())) {
                JSONObject event = WebViewTracker.parseParams(params_encoded);
                owner.postWebEvent(event, view, this, WebViewTracker.getViewExtras(view));
            } else if (cmd.equals(decode(266, 6, '\uf22e').intern())){
                JSONObject event = WebViewTracker.parseParams(params_encoded);
                // The internal parameter is dropped before the event is posted through
                // LocalEventManager.
                event.remove(EventKeys.INTERNAL_PARAM);
                LocalEventManager.post(view.getContext().getApplicationContext(),EventKeys.EVENT_PREFIX+decode(272, 1, '\0').intern()+owner.getEventNameSuffix(),owner.prepareEvent(event),view,WebViewTracker.getViewExtras(view));
            } else if (cmd.equals(decode(273, 6, '\0').intern())) {
                JSONObject params_json = WebViewTracker.parseParams(params_encoded);
                // Four fields read from the query are passed to the logger. optString yields an
                // empty string for a missing field.
                TraceLogger.logMessage(params_json.optString(decode(279, 6, '\0').intern()),
                        params_json.optString(decode(285, 6, '\ua2a4').intern()),
                        params_json.optString(decode(291, 6, '\0').intern()),
                        params_json.optString(decode(297, 6, '\0').intern()));
            }
        } else {
            return false;
        }
        return handled;
    }

    private boolean launchIntentUrl(WebView view, String url) {
        try {
            Context context = view.getContext();

            Intent intent = null;
            // Cleared before parsing, so an intent attempt leaves the flag false whatever the
            // outcome.
            mUrlHandled = false;
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (Exception e) {
                // An unparsable URL returns false, which lets the WebView load it normally.
                return false;
            }

            intent.addCategory(decode(139, 33, '\u5f18').intern());
            // Clearing the component means the intent resolves by action, data and category alone.
            // The selector is treated the same way.
            intent.setComponent(null);

            Intent selector = intent.getSelector();
            if (selector != null) {
                selector.addCategory(decode(139, 33, '\u5f18').intern());
                selector.setComponent(null);
            }

            intent.putExtra(decode(172, 34, '\u55d5').intern(), context.getPackageName());

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // True is returned only when an activity actually started.
                return false;
            }
            return true;
        } catch (Throwable e) {
            TraceLogger.logError(decode(0, 22, '\0').intern(), decode(206, 33, '\0').intern(), e, false);
            return false;
        }
    }

    private void handleUrl(WebView view, String url){

        // Page events are built only while the tracker expects a page change. The loading flags
        // below are reset either way.
        if (owner.isExpectingPageChange()) {

            //Get the page url
            if (!owner.hasPageUrl()) {
                if (mOriginalUrl == null) {
                    mOriginalUrl = view.getOriginalUrl();
                }
            }

            // With registered prefixes, only a matching url is reported
            if (owner.getOpenCodes() != null && !owner.getOpenCodes().isEmpty()) {
                Iterator openCodes = owner.getOpenCodes().iterator();
                while (openCodes.hasNext()) {
                    String code = (String) openCodes.next();
                    if (url.startsWith(code)) {
                        boolean shouldProcess = shouldProcessPage(view);
                        sendPageEvent(view, url, shouldProcess);
                        break;
                    }
                }
            } else {
                boolean shouldProcess = shouldProcessPage(view);
                sendPageEvent(view, url, shouldProcess);
            }
        }

        // Marks a load as seen so that a following onPageStarted makes shouldProcessPage true.
        mPageLoaded = true;
        mPageLoading = false;
    }

    private boolean shouldProcessPage(WebView view) {
        boolean shouldProcess = false;
        // Checked in order. A previously handled URL wins. Next, a page started after another
        // finished. Last, the current original URL differing from the recorded one, e.g. recorded
        // page A with current page B gives true. With either URL null the result is false.
        if (mUrlHandled) {
            shouldProcess = true;
        } else if (mPageLoading && mPageLoaded) {
            shouldProcess = true;
        } else if (view.getOriginalUrl() != null && mOriginalUrl != null) {
            shouldProcess = !view.getOriginalUrl().equals(mOriginalUrl);
        }
        return shouldProcess;
    }

    private void sendPageEvent(WebView view, String url, boolean shouldProcess){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(EventKeys.URL, url);
            jsonObject.put(EventKeys.TYPE,decode(303, 3, '\ud701').intern());
            jsonObject.put(EventKeys.ORIGINAL_URL,view.getOriginalUrl());
            // The flag is added only when true, so it is absent rather than false otherwise.
            if (shouldProcess) {
                jsonObject.put(EventKeys.SHOULD_PROCESS,true);
            }
        } catch (JSONException e) {
            // On a JSON failure the partly filled object is still posted below.
            LogUtils.LogError(decode(0, 22, '\0').intern(),decode(306, 27, '\0').intern()+e.getLocalizedMessage());
        }
        owner.postWebEvent(jsonObject, view,this, WebViewTracker.getViewExtras(view));
    }

    // Decodes a string constant from the encoded character table.
    private static String decode(int offset, int length, char mask) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // Each table character is XORed with i * sKey and the mask, and the cast keeps the low
            // 16 bits. At i = 0 the key term is zero, so the first character is just the table
            // character XOR the mask.
            chars[i] = (char) (int) (sEncodedChars[offset + i] ^ i * sKey ^ mask);
        }
        return new String(chars);
    }
}
