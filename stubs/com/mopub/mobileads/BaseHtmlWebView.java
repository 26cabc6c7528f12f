// Stand-in for the MoPub SDK: only the members this project calls.
package com.mopub.mobileads;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.mopub.common.AdReport;

/**
 * The web view that shows an HTML ad. The project finds its {@link ViewGestureDetector} through
 * reflection, by the field's type name, and asks whether the user clicked the ad.
 */
public class BaseHtmlWebView extends WebView {

    private final ViewGestureDetector viewGestureDetector;
    private boolean clicked;

    public BaseHtmlWebView(Context context, AdReport adReport) {
        super(context);
        this.viewGestureDetector = new ViewGestureDetector(new AdAlertGestureListener(adReport));
    }

    /**
     * A touch that the user lifts off the view counts as a click.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            clicked = true;
        }
        return super.onTouchEvent(event);
    }

    public boolean wasClicked() {
        return clicked;
    }
}
