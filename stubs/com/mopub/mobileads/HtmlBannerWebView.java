// Stand-in for the MoPub SDK: only the members this project calls.
package com.mopub.mobileads;

import android.content.Context;

import com.mopub.common.AdReport;

/**
 * The web view of an HTML banner.
 */
public class HtmlBannerWebView extends BaseHtmlWebView {

    public HtmlBannerWebView(Context context, AdReport adReport) {
        super(context, adReport);
    }
}
