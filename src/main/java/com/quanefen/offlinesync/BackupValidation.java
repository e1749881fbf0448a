package com.quanefen.offlinesync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.quanefen.offlinesync.database.DatabaseIdentity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Read-only corruption, identity and schema checks for a SQLite backup. */
final class BackupValidation {
    private BackupValidation() {}

    /** @return account count and raw ledger-row count. */
    static int[] validate(File databaseFile, String expectedDatabaseName) throws Exception {
        byte[] header = new byte[16];
        try (InputStream input = new FileInputStream(databaseFile)) {
            if (input.read(header) != header.length || !"SQLite format 3\u0000".equals(new String(header, "ISO-8859-1"))) {
                throw new IOException("Invalid SQLite database header");
            }
        }
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            try (Cursor integrity = db.rawQuery("PRAGMA integrity_check", null)) {
                if (!integrity.moveToFirst() || !"ok".equalsIgnoreCase(integrity.getString(0))) {
                    throw new IOException("SQLite integrity check failed");
                }
            }
            for (String required : new String[]{"accounts", "ledger", "masters", "metadata"}) {
                try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + required, null)) {
                    if (!c.moveToFirst()) throw new IOException("Missing " + required + " table");
                }
            }
            String actualName = "";
            try (Cursor c = db.rawQuery("SELECT value FROM metadata WHERE key='sql_database_name'", null)) {
                if (c.moveToFirst()) actualName = c.getString(0);
            }
            DatabaseIdentity.validate(expectedDatabaseName, actualName);
            try (Cursor c = db.rawQuery("SELECT code,name,distribution,raw_json FROM accounts LIMIT 0", null)) {
                // Compiling the expected column list verifies the schema.
            }
            try (Cursor c = db.rawQuery("SELECT seq,account_code,distribution,date_value,debit,credit,raw_json FROM ledger LIMIT 0", null)) {
                // Compiling the expected column list verifies the schema.
            }
            int accounts = count(db, "accounts");
            int ledgerRows = count(db, "ledger");
            if (accounts < 1) throw new IOException("Backup has no accounts");
            if (ledgerRows < 0) throw new IOException("Invalid ledger record count");
            return new int[]{accounts, ledgerRows};
        } catch (SQLiteException error) {
            throw new IOException("Invalid or incompatible SQLite backup: " + error.getMessage(), error);
        } finally {
            if (db != null) db.close();
        }
    }

    private static int count(SQLiteDatabase db, String table) {
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
