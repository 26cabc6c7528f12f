/*
 * Handles one tracked event on the manager's thread. It drops the event if its name is in the
 * config's disabled list, and otherwise builds the queue record through
 * TracebackManager.buildRecord. For a few event names it either adds the size of the config's
 * items list to the record or reports the device id as a separate event. The record is then added
 * to the queue and the config saved, so a config changed since the last save is written with each
 * tracked event.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

final class TrackEventTask extends SafeRunnable {
    /**
     * Static, so every task and every string lookup update these two values.
     */
    private static int flowState = 0;
    private static int flowCounter = 1;
    private static long xorKey = 7941675002014914892L;
    private static char[] encoded = {};
    private TracebackManager manager;
    private String eventName;
    private JSONObject params;
    private JSONObject tag;
    private JSONObject time;

    /**
     * TracebackManager.track builds fresh tag and time objects for each event; this task only
     * keeps references.
     */
    TrackEventTask(TracebackManager manager, String eventName, JSONObject params, JSONObject tag, JSONObject time) {
        this.manager = manager;
        this.eventName = eventName;
        this.params = params;
        this.tag = tag;
        this.time = time;
    }

    @Override
    public final void safeRun() {
        int step = flowCounter + 103;
        flowState = step % 128;
        // The disabled list is read when the task runs, so a config update that lands first also
        // applies to events tracked before it.
        boolean contains = TracebackManager.getConfig(this.manager).getDisabledEvents().contains(this.eventName);
        if (step % 2 != 0) {
            ((TrackEventTask) null).super$hashCode();
        }
        if (contains) {
            LogUtils.LogDebug(decode(22, 0, '\uefad').intern(), new StringBuilder().append(decode(29, 22, '\uba20').intern()).append(this.eventName).append(decode(21, 51, '\u65ab').intern()).toString());
            return;
        }
        LogUtils.LogDebug(decode(22, 0, '\uefad').intern(), new StringBuilder().append(decode(32, 72, '\0').intern()).append(this.eventName).toString());
        // A null record means the JSON could not be built; the event is logged and dropped.
        JsonRecord record = TracebackManager.buildRecord(this.manager, this.eventName, this.params, this.tag, this.time);
        if (record == null) {
            LogUtils.LogError(decode(22, 0, '\uefad').intern(), decode(59, 104, '\uced0').intern());
            return;
        }
        // Some events get the current item count added to their record
        boolean countItems = this.eventName.equals(decode(13, 163, '\0').intern());
        if (!countItems) {
            int next = flowState + 59;
            flowCounter = next % 128;
            if (next % 2 == 0) {
                countItems = this.eventName.equals(decode(34, 27947, '\0').intern());
            } else {
                countItems = this.eventName.equals(decode(11, 176, '\0').intern());
            }
            if (!countItems && this.eventName.equals(decode(7, 229, '\0').intern())) {
                // The device id from DeviceIdProvider.getId is tracked through the reporter. That
                // posts another task to this same thread, so the id event is queued after this
                // record.
                TracebackManager.getReporter(this.manager).report(decode(10, 236, '\u0655').intern(), new StringBuilder().append(TracebackManager.getDeviceIds(this.manager).getId()).toString());
                int after = flowState + 109;
                flowCounter = after % 128;
            }
        }
        if (countItems) {
            try {
                // The count is the size of the config's items list when the task runs, for example
                // 3 for a list of three. A failure only logs, and the record is still queued.
                record.getChild().put(decode(4, 187, '\0').intern(), TracebackManager.getConfig(this.manager).getItems().size());
            } catch (Exception e) {
                LogUtils.LogError(decode(22, 0, '\uefad').intern(), new StringBuilder().append(decode(38, 191, '\u59f2').intern()).append(e.getLocalizedMessage()).toString());
            }
        }
        TracebackManager.getQueue(this.manager).add(record);
        // save writes only if an update marked the config unsaved, so persisting the config rides
        // on event tracking.
        TracebackManager.getConfig(this.manager).save();
        int last = flowState + 19;
        flowCounter = last % 128;
        if (last % 2 == 0) {
            ((TrackEventTask) null).super$hashCode();
        }
    }

    /* Decodes an obfuscated string from the encoded table. */
    private static String decode(int length, int offset, char key) {
        char[] chars = new char[length];
        int step = flowCounter + 37;
        flowState = step % 128;
        int index = 0;
        while (index < length) {
            int next = flowState + 91;
            flowCounter = next % 128;
            if (next % 2 != 0) {
                chars[index] = (char) (encoded[offset + index] ^ index * xorKey ^ key);
                index++;
            } else {
                chars[index] = (char) (encoded[offset / index] * (index / xorKey) * key);
                index += 22;
            }
            int after = flowState + 31;
            flowCounter = after % 128;
        }
        return new String(chars);
    }

    private int super$hashCode() {
        return super.hashCode();
    }
}
