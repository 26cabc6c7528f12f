/*
 * Accepts a field whose declared type is AttributionUpdateListener or a subtype, letting the field
 * search find the tracker's update listener slot for ListenerInstallTask to wrap.
 */
package com.dralatec.traceback.attribution;

import com.kochava.base.AttributionUpdateListener;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;

/**
 * A checker to determine if a field can hold an update listener.
 */
final class UpdateListenerFieldChecker implements ObjectFieldChecker {

    private KochavaAttributionBridge owner;

    UpdateListenerFieldChecker(KochavaAttributionBridge owner) {
        this.owner = owner;
    }

    @Override
    public boolean check(ObjectField objectField) {

        Class fieldType = objectField.getField().getType();
        // Only the declared type counts, so an empty slot holding null is still reported as a
        // match.
        if (AttributionUpdateListener.class.isAssignableFrom(fieldType)) {
            return true;
        }

        return false;
    }
}
