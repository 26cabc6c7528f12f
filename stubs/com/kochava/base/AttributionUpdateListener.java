// Stand-in for the Kochava SDK: only the members this project calls.
package com.kochava.base;

public interface AttributionUpdateListener {

    void onAttributionUpdated(String attribution);
}
