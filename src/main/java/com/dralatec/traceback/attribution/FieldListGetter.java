package com.dralatec.traceback.attribution;

import com.dralatec.traceback.FieldGetter;

import java.lang.reflect.Field;

/**
 * Supplies the fields of an object to the field search.
 */
final class FieldListGetter implements FieldGetter {

    private KochavaAttributionBridge owner;

    FieldListGetter(KochavaAttributionBridge owner) {
        this.owner = owner;
    }

    @Override
    public Field[] get(Object obj) {
        return TraceUtils.getAllFields(obj, true);
    }
}
