/*
 * Checks JsonHelper's JSON utilities. Deep copy and merge each have a filtered form that leaves
 * out BroadcastActions.RAW_USER_ID_KEY when its flag is true. The tests also read a string list
 * with a fallback and flatten an object into a map of strings.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonHelperTest {

    @Test
    public void copiesDeeplyAndDropsTheRawUserIdWhenFiltered() throws Exception {
        JSONObject src = new JSONObject("{\"a\":{\"b\":1}}").put(BroadcastActions.RAW_USER_ID_KEY, "u");

        JSONObject copy = JsonHelper.copyJson(src);
        // If the nested object were shared rather than copied, this would change src too, and the
        // next check would read 2.
        copy.getJSONObject("a").put("b", 2);
        assertEquals(1, src.getJSONObject("a").getInt("b"));
        assertTrue(copy.has(BroadcastActions.RAW_USER_ID_KEY));

        assertFalse(JsonHelper.copyJsonFiltered(src, true).has(BroadcastActions.RAW_USER_ID_KEY));
        // A null source still gives an empty object, not null.
        assertEquals(0, JsonHelper.copyJson(null).length());
    }

    @Test
    public void mergesSourceOverDestinationAndFilters() throws Exception {
        JSONObject dest = new JSONObject("{\"a\":1,\"b\":1}");
        JSONObject src = new JSONObject("{\"b\":2,\"c\":3}").put(BroadcastActions.RAW_USER_ID_KEY, "u");

        assertSame(dest, JsonHelper.mergeJson(dest, null));
        assertEquals(2, dest.length());

        JsonHelper.mergeJson(dest, src);
        // Keys only in dest stay (a=1), keys in both take src's value (b=2), and keys only in src
        // are added (c=3).
        assertEquals("1,2,3", dest.getInt("a") + "," + dest.getInt("b") + "," + dest.getInt("c"));
        assertTrue(dest.has(BroadcastActions.RAW_USER_ID_KEY));

        JSONObject filtered = JsonHelper.mergeJsonFiltered(new JSONObject(), src, true);
        assertFalse(filtered.has(BroadcastActions.RAW_USER_ID_KEY));
        assertEquals(3, filtered.getInt("c"));
    }

    @Test
    public void readsStringListsWithTheirDefault() throws Exception {
        JSONObject json = new JSONObject().put("list", new JSONArray(Arrays.asList("x", "y"))).put("text", "z");
        List<String> def = Collections.singletonList("default");

        assertEquals(Arrays.asList("x", "y"), JsonHelper.readStringList(json, "list", def));
        // The default comes back as the same object, both for a missing key and, on the next line,
        // for a key that holds a plain string instead of an array.
        assertSame(def, JsonHelper.readStringList(json, "missing", def));
        assertSame(def, JsonHelper.readStringList(json, "text", def));
    }

    @Test
    public void convertsToAStringMap() throws Exception {
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("a", "1");
        expected.put("b", "two");
        // Non-string values become their text: the number 1 comes back as the string "1".
        assertEquals(expected, JsonHelper.toStringMap(new JSONObject("{\"a\":1,\"b\":\"two\"}")));
    }
}
