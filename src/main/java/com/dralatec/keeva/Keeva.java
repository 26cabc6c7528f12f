/*
 * Stores string pairs in a SQLite table named entries, one database file per app id, and reads
 * them back by exact key or by a LIKE pattern. Every method goes through the one SQLiteOpenHelper,
 * which creates the table on first use. Writes replace any row that has the same key. Each query
 * closes its cursor before it returns.
 */
package com.dralatec.keeva;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

/**
 * A key-value store in SQLite, one database for each app id. A query is a pattern of keys, with % standing for any run
 * of characters.
 */
public final class Keeva {
    private static final String TAG = "Keeva";
    private static final String TABLE = "entries";

    private final SQLiteOpenHelper helper;

    public Keeva(Context context, String appId, String secretKey) {
        // The file name is keeva_ plus the app id, so two instances with the same app id share one
        // database. The version is fixed at 1, so onUpgrade is not reached.
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "keeva_" + appId + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void putForNonEncryptedKey(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // CONFLICT_REPLACE deletes the existing row for the key before inserting, so putting key k
        // twice leaves one row that holds the second value.
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (KeevaConfig.logDebug) {
            Log.d(TAG, "put " + key);
        }
    }

    /** Returns the value stored under the key, or null. */
    public String getForNonEncryptedKey(String key) {
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"value"}, "key = ?",
                new String[]{key}, null, null, null)) {
            // key is the primary key, so at most one row can match; moveToFirst is false when none
            // does.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public void removeForNonEncryptedKey(String key) {
        helper.getWritableDatabase().delete(TABLE, "key = ?", new String[]{key});
    }

    public int countForNonEncryptedQuery(String query) {
        // The pattern is bound as the LIKE argument, so _ also matches any single char: user_%
        // matches both user_1 and userX1. SQLite ignores case for ASCII letters in LIKE.
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE key LIKE ?",
                new String[]{query})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /** Returns every entry whose key matches the query. */
    public HashMap<String, String> getForNonEncryptedQuery(String query) {
        return select(query, null);
    }

    /** Returns the first pageSize entries whose keys match the query, in the order they were stored. */
    public HashMap<String, String> getForNonEncryptedQuery(String query, int pageSize) {
        // The page size goes in as LIMIT text; in SQLite a negative limit means no limit.
        return select(query, String.valueOf(pageSize));
    }

    private HashMap<String, String> select(String query, String limit) {
        HashMap<String, String> entries = new HashMap<String, String>();
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"key", "value"}, "key LIKE ?",
                new String[]{query}, null, null, "rowid", limit)) {
            while (cursor.moveToNext()) {
                entries.put(cursor.getString(0), cursor.getString(1));
            }
        }
        return entries;
    }
}
