/*
 * Single-method hook that returns the fields a search over an object examines.
 */
package com.dralatec.traceback;

import java.lang.reflect.Field;

/**
 * Supplies the fields of an object to a field search.
 */
public interface FieldGetter {
    Field[] get(Object object);
}
