/*
 * Describes a reflective field lookup as a plain value holder. configure sets every criterion at
 * once, while the Builder sets only the type and returns the same instance it keeps. The search
 * reads these values through the FieldDefinition getters.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.FieldDefinitionBuilder;

import java.util.HashSet;
import java.util.Set;

/**
 * The field that a reflective search looks for: its type and where and how to look.
 */
final class FieldSearch implements FieldDefinition {
    private Class typeToFind;
    private int skipFields;
    private boolean searchInSuperclass;
    private int modifiersToInclude;
    private int modifiersToExclude;
    private boolean searchForExactType;
    /**
     * Stays -1 until configure sets it; the Builder path never changes it.
     */
    private int superLevelLimit = -1;
    /**
     * Nothing here adds to it. getTypesToIgnore returns this same set, not a copy, so a caller's
     * additions change this definition.
     */
    private final Set<Class> typesToIgnore = new HashSet<Class>();

    final void configure(Class typeToFind, int skipFields, boolean searchInSuperclass, int modifiersToInclude,
                         int modifiersToExclude, boolean searchForExactType, int superLevelLimit) {
        this.typeToFind = typeToFind;
        this.skipFields = skipFields;
        this.searchInSuperclass = searchInSuperclass;
        this.modifiersToInclude = modifiersToInclude;
        this.modifiersToExclude = modifiersToExclude;
        this.searchForExactType = searchForExactType;
        this.superLevelLimit = superLevelLimit;
    }

    @Override
    public final Class getTypeToFind() {
        return typeToFind;
    }

    @Override
    public final int getSkipFields() {
        return skipFields;
    }

    @Override
    public final boolean shouldSearchInSuperclass() {
        return searchInSuperclass;
    }

    @Override
    public final int getSuperLevelLimit() {
        return superLevelLimit;
    }

    @Override
    public final int getModifiersToInclude() {
        return modifiersToInclude;
    }

    @Override
    public final int getModifiersToExclude() {
        return modifiersToExclude;
    }

    @Override
    public final boolean shouldSearchForExactType() {
        return searchForExactType;
    }

    @Override
    public final Set<Class> getTypesToIgnore() {
        return typesToIgnore;
    }

    static final class Builder implements FieldDefinitionBuilder {
        /**
         * Every setter writes into this one instance, and build returns it without copying, so
         * changes made through the builder after build show in the built definition.
         */
        private final FieldSearch definition = new FieldSearch();

        @Override
        public final FieldDefinitionBuilder setTypeToFind(Class type) {
            definition.typeToFind = type;
            return this;
        }

        @Override
        public final FieldDefinition build() {
            return definition;
        }
    }
}
