/*
 * Checks KeevaStore's keyed string storage: put, get and remove, and counting, reading and paging
 * the entries whose keys match a pattern that uses % as a wildcard.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeevaStoreTest {

    /**
     * JUnit builds a new test instance for each method, so each test gets its own KeevaStore
     * object.
     */
    private final KeevaStore store = new KeevaStore(RuntimeEnvironment.getApplication(), "app", "secret");

    @Test
    public void storesReadsQueriesPagesAndRemovesValues() {
        store.putValue("event_1", "a");
        store.putValue("event_2", "b");
        store.putValue("event_3", "c");
        store.putValue("other", "d");
        // Putting an existing key replaces its value, so the event_ keys still count three, not
        // four.
        store.putValue("event_2", "b2");

        assertEquals("b2", store.getValue("event_2"));
        assertEquals(3, store.countForQuery("event_%"));
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("event_1", "a");
        expected.put("event_2", "b2");
        expected.put("event_3", "c");
        assertEquals(expected, store.getForQuery("event_%"));
        // A page size of 2 against three matches gives two entries, and event_1 is among them.
        assertEquals(2, store.getForQueryPage("event_%", 2).size());
        assertTrue(store.getForQueryPage("event_%", 2).containsKey("event_1"));

        store.removeKey("event_1");
        assertNull(store.getValue("event_1"));
        // Removing a key makes it read null and drops it from the count.
        assertEquals(2, store.countForQuery("event_%"));
    }

    @Test
    public void missingKeyAndEmptyQueryAnswerNothing() {
        assertNull(store.getValue("missing"));
        assertEquals(0, store.countForQuery("none_%"));
        assertTrue(store.getForQuery("none_%").isEmpty());
        assertTrue(store.getForQueryPage("none_%", 10).isEmpty());
    }
}
