/*
 * Read-only description of a reflective field search: the wanted type, how many matches to skip,
 * superclass depth, modifier masks, exact matching and types to ignore.
 */
package com.dralatec.traceback;

import java.util.Set;

/**
 * Describes the field that a reflective search looks for.
 */
public interface FieldDefinition {
    Class getTypeToFind();

    int getSkipFields();

    boolean shouldSearchInSuperclass();

    int getSuperLevelLimit();

    int getModifiersToInclude();

    int getModifiersToExclude();

    boolean shouldSearchForExactType();

    Set<Class> getTypesToIgnore();
}
