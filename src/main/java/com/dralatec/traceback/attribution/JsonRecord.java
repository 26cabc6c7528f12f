/*
 * Wraps one JSONObject, checked in the constructor, and orders, compares and edits records through
 * fields of it. The constructor requires a nested object holding a string and a non-zero long,
 * plus a top-level string. compareTo sorts by a timestamp and then a sequence number read from the
 * nested object. equals and hashCode both use only the top-level name string, so the two stay
 * consistent. getTitle, setTitle and applyState read or change the wrapped JSON in place. Every
 * key and message comes from decryptString, which reads slices of the static cipherTable.
 */
package com.dralatec.traceback.attribution;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raw Comparable: compareTo casts its argument to JsonRecord, so any other type throws
 * ClassCastException.
 */
public final class JsonRecord implements Comparable
{
    /**
     * Stores the constructor flag exactly as given.
     */
    private boolean fromCache;
    /**
     * Set only by the constructor. getJson returns this same object, so changes made by callers,
     * setTitle and applyState all land in the shared JSON.
     */
    private JSONObject data;
    private static char[] cipherTable =
    new char[]{};
    /**
     * decryptString multiplies this by the character position, so at i = 0 the mask is zero and
     * only the key is applied.
     */
    private static long cipherSeed =
    7319608102474971522L;
    private static int flowCounter = 0;
    private static int flowPhase = 1;
    @Override
    public final int compareTo(Object obj) {
        // Starts at 1, so a later timestamp, or an equal timestamp with a higher sequence, returns
        // 1 without further assignment. For example, timestamps 5 and 3 give 1.
        int result = 1;
        JsonRecord item = (JsonRecord) obj;
        final long time1 = this.getTimestamp();
        final long time2 = item.getTimestamp();
        if (time1 < time2) {
            int step = flowCounter + 85;
            flowPhase = step % 128;
            if (step % 2 == 0) {
            int b = 23/0;}
            result = -1;
        } else if (time1 == time2) {
            int step = flowPhase + 69;
            flowCounter = step % 128;
            // Equal timestamps are ordered by sequence, and only records with equal timestamp and
            // equal sequence compare as 0.
            final long seq1 = this.getSequence();
            final long seq2 = item.getSequence();
            if (seq1 < seq2) {
                result = -1;
            } else if (seq1 == seq2) {
                result = 0;
            } else {
                int next = flowPhase + 39;
                flowCounter = next % 128;
                if (next % 2 != 0) {
                int length = ((Object[])(null)).length;}
            }
        }
        return result;
    }
    /**
     * The checks run in order and the first failure throws. A null argument raises
     * NullPointerException, and a zero long in the nested object is rejected like a missing field.
     */
    public JsonRecord(JSONObject json, boolean fromCache) throws JSONException {
        if (json == null) {
            throw new NullPointerException(decryptString(19, 24, '\0').intern());
        } else if (json.getJSONObject(decryptString(0, 8, '\0').intern()) == null) {
            throw new JSONException(decryptString(43, 32, '\0').intern());
        } else if (json.getJSONObject(decryptString(0, 8, '\0').intern()).getString(decryptString(75, 4, '\ua6bf').intern()) == null) {
            throw new JSONException(decryptString(79, 24, '\u7546').intern());
        } else if (json.getJSONObject(decryptString(0, 8, '\0').intern()).getLong(decryptString(8, 2, '\0').intern()) == 0L) {
            throw new JSONException(decryptString(103, 21, '\ue061').intern());
        } else if (json.getString(decryptString(12, 4, '\0').intern()) == null) {
            throw new JSONException(decryptString(124, 24, '\uf670').intern());
        } else {
            // The fields are assigned only after every check has passed.
            this.data = json;
            this.fromCache = fromCache;
        }
    }
    public final synchronized JSONObject getJson() {
        int step = flowCounter + 27;
        flowPhase = step % 128;
        if (step % 2 == 0) {
        ((JsonRecord) null).superHashCode();}
        return data;
    }
    /**
     * Passes the wrapped JSON and the state to BroadcastRecord.apply while holding this record's
     * lock; when data is null it does nothing.
     */
    public final synchronized void applyState(int state) {
        int step = flowPhase + 67;
        flowCounter = step % 128;
        if (data != null) {
            int inner = flowCounter + 23;
            flowPhase = inner % 128;
            if (inner % 2 == 0) {
                BroadcastRecord.apply(data, state);
                int b = (68)/0;
            } else {
                BroadcastRecord.apply(data, state);
            }
            int after = flowCounter + 117;
            flowPhase = after % 128;
        }
    }
    /**
     * Uses optJSONObject, so a missing child yields null instead of throwing JSONException.
     */
    public final JSONObject getChild() {
        int step = flowPhase + 11;
        flowCounter = step % 128;
        final JSONObject result =
        this.getJson().optJSONObject(decryptString(0, 8, '\0').intern());
        int after = flowCounter + 11;
        flowPhase = after % 128;
        return result;
    }
    /**
     * Supplies the primary sort key for compareTo.
     */
    private long getTimestamp() {
        int step = flowPhase + 77;
        flowCounter = step % 128;
        long timestamp;
        if (step % 2 == 0) {
            timestamp = getJson().optJSONObject(decryptString(0, 8, '\0').intern()).optLong(decryptString(8, 2, '\0').intern());}
        else {
            timestamp = getJson().optJSONObject(decryptString(1, 74, '\0').intern()).optLong(decryptString(22, 5, '\0').intern());}
        return timestamp;
    }
    /**
     * The int value is widened to long so it can be compared directly in compareTo.
     */
    private long getSequence() {
        long sequence;
        int step = flowCounter + 61;
        flowPhase = step % 128;
        if (step % 2 == 0) {
            sequence = getJson().optJSONObject(decryptString(0, 32, '\0').intern()).optInt(decryptString(53, 3, '\0').intern());
        } else {
            sequence = getJson().optJSONObject(decryptString(0, 8, '\0').intern()).optInt(decryptString(10, 2, '\0').intern());
        }
        int after = flowCounter + 79;
        flowPhase = after % 128;
        if (after % 2 == 0) {
        int length = ((Object[])(null)).length;}
        return sequence;
    }
    /**
     * optString returns an empty string, not null, when the key is missing.
     */
    public final String getName() {
        int step = flowCounter + 83;
        flowPhase = step % 128;
        final String name = this.getJson().optString(decryptString(12, 4, '\0').intern());
        int after = flowCounter + 33;
        flowPhase = after % 128;
        if (after % 2 == 0) {
        int length = ((Object[])(null)).length;}
        return name;
    }
    /**
     * Passes null as the default, so a missing title comes back as null.
     */
    public final String getTitle() {
        int step = flowCounter + 81;
        flowPhase = step % 128;
        String title;
        if (step % 2 != 0) {
            title = this.getJson().optJSONObject(decryptString(0, 8, '\0').intern()).optString(decryptString(16, 3, '\ueca2').intern(), null);
        } else {
            title = this.getJson().optJSONObject(decryptString(0, 106, '\0').intern()).optString(decryptString(36, 2, '\ueca2').intern(), null);
        }
        int after = flowCounter + 39;
        flowPhase = after % 128;
        if (after % 2 == 0) {
        ((JsonRecord) null).superHashCode();}
        return title;
    }
    /**
     * Writes into the nested object shared with the wrapped JSON. A JSONException is dropped
     * silently, and putting a null value removes the key.
     */
    public final void setTitle(String title) {
        int step = flowCounter + 9;
        flowPhase = step % 128;
        try {
            this.getJson().optJSONObject(decryptString(0, 8, '\0').intern()).put(decryptString(16, 3, '\ueca2').intern(), title);
        } catch (JSONException e) {
            return;
        }
        int after = flowCounter + 69;
        flowPhase = after % 128;
        if (after % 2 == 0) {
        int length = ((Object[])(null)).length;}
    }
    /**
     * Serializes the whole wrapped JSON, nested object included.
     */
    @Override
    public final String toString() {
        String ret;
        int step = flowPhase + 97;
        flowCounter = step % 128;
        if (step % 2 == 0) {
            ret = getJson().toString();
        } else {
            ret = getJson().toString();
            int length = ((Object[])(null)).length;
        }
        int after = flowCounter + 81;
        flowPhase = after % 128;
        return ret;
    }
    /**
     * Two distinct records are equal when their classes match and their top-level name strings are
     * equal; timestamp, sequence and title are ignored.
     */
    @Override
    public final boolean equals(Object obj) {
        int step = flowCounter + 21;
        flowPhase = step % 128;
        final boolean c1 = this == obj;
        if (c1) {
            int next = flowPhase + 11;
            flowCounter = next % 128;
            return true;
        } else {
            boolean ret = false;
            final boolean c2 = obj == null;
            if (c2) {
                return ret;
            } else {
                int next = flowPhase + 89;
                flowCounter = next % 128;
                final boolean c3 = getClass() != obj.getClass();
                if (c3) {
                    return ret;
                } else {
                    final JsonRecord that = (JsonRecord) obj;
                    ret = this.getJson().optString(decryptString(12, 4, '\0').intern()).equals(that.getJson().optString(decryptString(12, 4, '\0').intern()));
                    return ret;
                }
            }
        }
    }
    /**
     * Hashes the same name string that equals compares, so equal records share a hash; a null JSON
     * hashes to 0.
     */
    @Override
    public final int hashCode() {
        int step = flowPhase + 93;
        flowCounter = step % 128;
        final boolean b1 = getJson() != null;
        int ret;
        if (b1) {
            int before = flowCounter + 57;
            flowPhase = before % 128;
            ret = getJson().optString(decryptString(12, 4, '\0').intern()).hashCode();
            int after = flowCounter + 77;
            flowPhase = after % 128;
        } else {
            ret = 0;
            int after = flowCounter + 73;
            flowPhase = after % 128;
        }
        return ret;
    }
    // Decodes one entry of the obfuscated string table.
    private static String decryptString(int index, int length, char decodeKey) {
        int step = flowPhase + 91;
        flowCounter = step % 128;
        // Each output char is the table char at index + i, XORed with i * cipherSeed and with the
        // key, then cut to 16 bits. For example, at i = 0 the table char is XORed with the key
        // alone.
        char[] textArray = new char[length];
        for (int i = 0; i < length;) {
            int before = flowPhase + 47;
            flowCounter = before % 128;
            char cipherCharacter = cipherTable[index + i];
            long seedValue = i * cipherSeed;
            textArray[i++] = (char)(cipherCharacter^seedValue^decodeKey);
            int after = flowPhase + 91;
            flowCounter = after % 128;
        }
        return new String(textArray);
    }
    /**
     * Returns the superclass hashCode, bypassing the name-based override above.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
