/*
 * Accepts a field when its declared type is AttributionListener or a subtype, so the field search
 * run by ListenerInstallTask can find where the tracker keeps its attribution listener.
 */
package com.dralatec.traceback.attribution;

import com.kochava.base.AttributionListener;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;

/**
 * The checker to see if a field matches the listener.
 */
final class ListenerFieldChecker implements ObjectFieldChecker {

    private KochavaAttributionBridge owner;

    ListenerFieldChecker(KochavaAttributionBridge owner) {
        this.owner = owner;
    }

    @Override
    public boolean check(ObjectField objectField) {

        Class fieldType = objectField.getField().getType();
        // The declared type is tested, not the field's current value, so a field that holds null
        // still matches.
        if (AttributionListener.class.isAssignableFrom(fieldType)) {
            return true;
        }

        return false;
    }
}
