// Stand-in for the MoPub SDK: only the members this project calls.
package com.mopub.mraid;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mopub.common.AdReport;

/**
 * The link between an MRAID ad and the web view that shows it. The project reaches it through
 * reflection: from the web view, by the type name of the view's field that holds the bridge's web
 * view client, and from that client (or from the view's web view client) by the type
 * {@code MraidBridge}; it then reads the bridge's {@link AdReport} by type, and asks
 * {@link TBMraidBridge} whether the user clicked.
 */
public class MraidBridge {

    private final AdReport adReport;
    private final MraidWebViewClient webViewClient;
    private boolean clicked;

    public MraidBridge(AdReport adReport) {
        this.adReport = adReport;
        this.webViewClient = new MraidWebViewClient(this);
    }

    /**
     * Joins this bridge to the web view: the view loads its pages through the bridge's client and
     * tells the bridge when the user clicks it.
     */
    public void attachView(MraidWebView webView) {
        webView.setWebViewClient(webViewClient);
        webView.bridgeClient = webViewClient;
    }

    boolean wasClicked() {
        return clicked;
    }

    /**
     * The web view client of the bridge; it belongs to one bridge.
     */
    static final class MraidWebViewClient extends WebViewClient {

        private final MraidBridge bridge;

        MraidWebViewClient(MraidBridge bridge) {
            this.bridge = bridge;
        }
    }

    /**
     * The web view of an MRAID ad.
     */
    public static class MraidWebView extends WebView {

        private MraidWebViewClient bridgeClient;

        public MraidWebView(Context context) {
            super(context);
        }

        /**
         * A touch that the user lifts off the view is a click on the bridge's ad.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP && bridgeClient != null) {
                bridgeClient.bridge.clicked = true;
            }
            return super.onTouchEvent(event);
        }
    }
}
