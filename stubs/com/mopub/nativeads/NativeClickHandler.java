// Stand-in for the MoPub SDK: only the members this project calls.
package com.mopub.nativeads;

import android.view.View;

/**
 * Sends the clicks on a native ad's view to the ad. The project recognises the view's click
 * listener by its enclosing class, this one, and reads the ad from it through reflection, by the
 * type {@link ClickInterface}.
 */
public class NativeClickHandler {

    public void setOnClickListener(View view, ClickInterface clickInterface) {
        view.setOnClickListener(new ClickListener(clickInterface));
    }

    private static final class ClickListener implements View.OnClickListener {

        private final ClickInterface clickInterface;

        ClickListener(ClickInterface clickInterface) {
            this.clickInterface = clickInterface;
        }

        @Override
        public void onClick(View view) {
            clickInterface.handleClick(view);
        }
    }
}
