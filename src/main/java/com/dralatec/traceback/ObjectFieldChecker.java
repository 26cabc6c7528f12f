/*
 * Predicate over an ObjectField that returns true when the candidate matches.
 */
package com.dralatec.traceback;

/**
 * Tells whether a field found by a search is the one searched for.
 */
public interface ObjectFieldChecker {
    boolean check(ObjectField objectField);
}
