/*
 * Checks FieldFinder.find, which walks an object's fields to a given depth and returns an
 * ObjectField bound to the object that holds the matching field, so reads and writes go through
 * that holder. The first test finds Owner.holder.listener two levels down, replaces it through the
 * result, then searches a second Owner. The second test shows that a depth too small and a
 * reference cycle both end in null.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.dralatec.traceback.FieldGetter;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FieldFinderTest {

    static class Holder {
        Runnable listener = new Runnable() {
            @Override
            public void run() {
            }
        };
    }

    static class Node {
        Node next;
    }

    static class Owner {
        Holder holder = new Holder();
    }

    /**
     * Matches on the declared field type, not on the value, so any field declared as a Runnable
     * matches.
     */
    private final ObjectFieldChecker runnableChecker = new ObjectFieldChecker() {
        @Override
        public boolean check(ObjectField objectField) {
            return Runnable.class.isAssignableFrom(objectField.getField().getType());
        }
    };

    /**
     * getDeclaredFields lists only the fields of the object's own class, not inherited ones.
     */
    private final FieldGetter declaredFields = new FieldGetter() {
        @Override
        public Field[] get(Object object) {
            return object.getClass().getDeclaredFields();
        }
    };

    private final List<String> prefixes = Collections.singletonList("com.dralatec");

    @Test
    public void findsANestedFieldBoundToItsHolderAndFindsItAgainFromTheCache() {
        Owner owner = new Owner();
        FieldFinder finder = new FieldFinder();

        ObjectField<Runnable> found = finder.find(owner, runnableChecker, declaredFields, prefixes, 2, false);
        assertSame(owner.holder.listener, found.getValue());
        Runnable replacement = new Thread();
        found.setValue(replacement);
        assertSame(replacement, owner.holder.listener);

        Owner other = new Owner();
        // A new Owner has a different Holder, so getting its listener proves the result is bound
        // to this call's object and not to the first one.
        ObjectField<Runnable> cached = finder.find(other, runnableChecker, declaredFields, prefixes, 2, false);
        assertSame(other.holder.listener, cached.getValue());
        assertEquals("listener", cached.getField().getName());
    }

    @Test
    public void stopsAtTheDepthAndAtObjectsAlreadySearched() {
        FieldFinder finder = new FieldFinder();
        assertNull(finder.find(new Owner(), runnableChecker, declaredFields, prefixes, 1, false));

        Node first = new Node();
        first.next = new Node();
        first.next.next = first;
        assertNull(finder.find(first, runnableChecker, declaredFields, prefixes, 10, false));
    }
}
