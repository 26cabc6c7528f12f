/*
 * Persists JSON event records in a KeevaStore, each under a key made of the queue's prefix plus
 * the record's name, and caps how many are kept. Counts come from countForQuery on the prefix
 * joined to a decoded suffix, and loadEvents reads one page of matching values back into a
 * PriorityQueue of JsonRecord. remove deletes by the same key scheme that add uses, so a record's
 * name must stay the same between the two calls.
 */
package com.dralatec.traceback.attribution;

import android.text.TextUtils;

import com.dralatec.traceback.LogUtils;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventQueue {
    private KeevaStore store;
    private String tag = "";
    private String prefix = "";

    private int maxSize = 0;
    private boolean dirty = false;

    private boolean empty = true;

    public EventQueue(String tag, String prefix, KeevaStore store) {
        this(tag, prefix, store, (byte) 0);
    }

    /**
     * The public constructor passes a dummy byte to reach this one. maxSize always starts at
     * EVENT_QUEUE_MAX, and empty reflects whether the store already holds matching entries.
     */
    private EventQueue(String tag, String prefix, KeevaStore store, byte unused) {
        this.prefix = prefix;
        this.maxSize = EVENT_QUEUE_MAX;
        this.tag = tag;
        this.store = store;


        String querySuffix = decodeString('\u3daa', "\0\0\0\0", "", 177452097, "").intern();
        setEmpty(this.store.countForQuery(prefix + querySuffix) <= 0);
    }

    /**
     * Returns a new object with a fresh random UUID under one decoded key and the given json
     * nested under another, so each call yields a different id.
     */
    public static JSONObject wrapWithId(JSONObject json) throws JSONException {
        JSONObject object = new JSONObject();
        object.put(decodeString('\u06ea', "\0\0\0\0", "", 0, "").intern(), UUID.randomUUID().toString());
        object.put(decodeString('\0', "\0\0\0\0", "", 0, "").intern(), json);
        return object;
    }

    /**
     * Returns null, not an empty queue, when the page has no entries, and marks the queue empty in
     * that case. Entries that fail to parse are logged and skipped but stay in the store. The
     * queue orders records by JsonRecord's natural ordering.
     */
    public final Queue<JsonRecord> loadEvents(int limit) {
        AbstractMap events = store.getForQueryPage(prefix + decodeString('\u3daa', "\0\0\0\0", "", 177452097, "").intern(), limit);
        if (events.size() == 0) {
            setEmpty(true);
            return null;
        }

        Queue<JsonRecord> queue = new PriorityQueue<>();

        for (String event : (Collection<String>) events.values()) {
            try {
                JSONObject j = new JSONObject(event);

                queue.add(new JsonRecord(j, true));
            } catch (Exception e) {
                LogUtils.LogError(buildLogTag(), decodeString('\u92db', "\0\0\0\0", "", 0, "").intern() + event);
            }
        }

        return queue;
    }

    public final int count() {
        return this.store.countForQuery(prefix + decodeString('\u3daa', "\0\0\0\0", "", 177452097, "").intern());
    }

    public final void add(JsonRecord record) {
        int count = store.countForQuery(prefix + decodeString('\u3daa', "\0\0\0\0", "", 177452097, "").intern());
        // At the cap the record is dropped without any log. With maxSize 10000, a store count of
        // 9999 lets the record in, while a count of 10000 skips it.
        if (count < maxSize) {
            String json = record.getJson().toString();
            LogUtils.LogDebug(buildLogTag(), decodeString('\u4c21', "\0\0\0\0", "", 0, "").intern(), json);

            String key = prefix + record.getName();
            // The key can be empty only when both prefix and the name are empty strings. In that
            // case nothing is stored and an error is logged.
            if (!TextUtils.isEmpty(key)) {
                this.store.putValue(key, json);
                setEmpty(false);
            } else {
                LogUtils.LogError(buildLogTag(), decodeString('\ue51f', "\0\0\0\0", "", 0, "").intern());
            }
        }
    }

    public final void remove(JsonRecord record) {
        this.store.removeKey(prefix + record.getName());
    }

    private synchronized void setEmpty(boolean value) {
        empty = value;
    }

    private String buildLogTag() {
        return decodeString('\0', "\0\0\0\0", "", -923501338, "").intern() + tag + decodeString('\u61d6', "\0\0\0\0", "", 356751367, "").intern();
    }

    // Decodes the encoded text character by character, advancing the cipher state before each one.
    private static String decodeString(char mask, String keyText, String encoded, int shift, String stateText) {
        char[] stateChars = stateText != null ? stateText.toCharArray() : null;
        char[] encodedChars = encoded != null ? encoded.toCharArray() : null;
        char[] keyChars = keyText != null ? keyText.toCharArray() : null;
        char[] state = stateChars.clone();
        char[] keyCopy = keyChars.clone();
        state[0] ^= mask;
        keyCopy[2] += (char) shift;
        int length = encodedChars.length;
        char[] decoded = new char[length];
        for (int i = 0; i < length; i++) {
            CipherState.advance(state, keyCopy, i);
            decoded[i] = (char) (encodedChars[i] ^ state[(i + 3) % 4] ^ key);
        }
        return new String(decoded);
    }

    private static char key = 45157;
    private static final int EVENT_QUEUE_MAX = 10000;
}
