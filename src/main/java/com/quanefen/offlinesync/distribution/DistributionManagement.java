/*
 * Stores distribution name/code pairs in a separate SQLite file for each profile, with codes kept
 * unique. Rename and delete address rows by code. Name clash checks ignore case. The list comes
 * back as {name, code} arrays sorted by name.
 */
package com.quanefen.offlinesync.distribution;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/** Separate SQLite storage for distribution names and codes. */
public final class DistributionManagement extends SQLiteOpenHelper {
    public DistributionManagement(Context context, long activeProfileId) {
        // Profile 1 uses the fixed file rbs_ledger_distributions.db. Any other id gets its own
        // file, e.g. id 7 opens rbs_distributions_7.db.
        super(context, activeProfileId == 1 ? "rbs_ledger_distributions.db" : "rbs_distributions_" + activeProfileId + ".db", null, 1);
    }
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS distributions (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, dcode TEXT NOT NULL UNIQUE)");
    }
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    public boolean insert(String name, String code) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("dcode", code);
        // A duplicate code is ignored rather than thrown, so false covers both an ignored
        // duplicate and any failed insert.
        return getWritableDatabase().insertWithOnConflict("distributions", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    /**
     * With exceptCode, the row with that code is excluded, so a row keeping its own name is not a
     * clash. Matching ignores case, e.g. "North" matches "north".
     */
    public boolean nameExists(String name, String exceptCode) {
        String sql = exceptCode == null
                ? "SELECT 1 FROM distributions WHERE name = ? COLLATE NOCASE LIMIT 1"
                : "SELECT 1 FROM distributions WHERE name = ? COLLATE NOCASE AND dcode <> ? LIMIT 1";
        String[] args = exceptCode == null ? new String[]{name} : new String[]{name, exceptCode};
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) { return c.moveToFirst(); }
    }

    public boolean rename(String code, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // True only when exactly one row has the code. An unknown code updates nothing and returns
        // false.
        return getWritableDatabase().update("distributions", values, "dcode=?", new String[]{code}) == 1;
    }

    public boolean delete(String code) {
        return getWritableDatabase().delete("distributions", "dcode=?", new String[]{code}) == 1;
    }

    public ArrayList<String[]> list() {
        ArrayList<String[]> rows = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT name,dcode FROM distributions ORDER BY name COLLATE NOCASE", null)) {
            while (c.moveToNext()) rows.add(new String[]{c.getString(0), c.getString(1)});
        }
        return rows;
    }
}
