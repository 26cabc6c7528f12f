/*
 * Fluent builder: setTypeToFind returns the builder, so calls chain before build.
 */
package com.dralatec.traceback;

/**
 * Builds a {@link FieldDefinition}.
 */
public interface FieldDefinitionBuilder {
    FieldDefinitionBuilder setTypeToFind(Class type);

    FieldDefinition build();
}
