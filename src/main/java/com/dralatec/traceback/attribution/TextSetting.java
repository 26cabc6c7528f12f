/*
 * Holds one text setting: a title, a summary, an enabled flag and a detail string. The summary
 * starts with a value from a private decode routine, which builds characters from a static byte
 * table. Summary access is synchronized on the instance, and the other fields have plain
 * accessors.
 */
package com.dralatec.traceback.attribution;

import android.text.TextUtils;

public final class TextSetting {
    private static int indexBase = -1119764023;
    private static int lengthBase = 75;
    private static byte[] StaticData = {};
    private static int charBase = 1719746097;

    private String title = "";
    /**
     * Built by decode when each instance is created. Until a setter runs, enabled is true and
     * detail is null.
     */
    private String summary = decode((short) 0, -1719746019, 1119764023, (byte) 0, -68).intern();
    private boolean enabled = true;
    private String detail = null;

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    /**
     * False for both a null title and an empty one.
     */
    public final boolean hasTitle() {
        return !TextUtils.isEmpty(title);
    }

    /**
     * Only the summary accessors lock the instance, so the other fields have no cross-thread
     * visibility guarantee.
     */
    public final synchronized String getSummary() {
        return summary;
    }

    public final synchronized void setSummary(String summary) {
        this.summary = summary;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final String getDetail() {
        return detail;
    }

    public final void setDetail(String detail) {
        this.detail = detail;
    }

    /**
     * Расшифровывает строку из таблицы StaticData: каждый следующий символ
     * получается прибавлением очередного байта таблицы (в обратном порядке) к предыдущему.
     */
    private static String decode(short keyOffset, int charOffset, int index, byte xorKey, int length) {
        StringBuilder sb = new StringBuilder();
        // A sum of exactly -1 means the count is instead read from the table, narrowed to a byte.
        int count = length + lengthBase;
        boolean countFromTable = count == -1;
        if (countFromTable) {
            if (StaticData != null) {
                count = (byte) (StaticData[indexBase + index] + lengthBase);
            } else {
                count = (short) (((short[]) null)[indexBase + index] + lengthBase);
            }
        }
        // A count of zero or less returns an empty string.
        if (count > 0) {
            // The walk starts at the last needed table entry and moves down one per character.
            // When the count came from the table, it starts one entry higher.
            int position = (countFromTable ? 1 : 0) + (index + count - 2 + indexBase);
            char c = (char) (charBase + charOffset);
            sb.append(c);
            for (int i = 1; i < count; i++) {
                if (StaticData != null) {
                    // Each character is the previous one plus the table byte shifted by keyOffset,
                    // narrowed to a byte and XORed with xorKey. With a count of 3 the first
                    // character comes from charBase plus charOffset, and the next two use entries
                    // position and position minus one.
                    c = (char) (((byte) (StaticData[position] + keyOffset) ^ xorKey) + c);
                } else {
                    c = (char) (((short) (((short[]) null)[position] + keyOffset) ^ xorKey) + c);
                }
                position--;
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
