/*
 * SQLiteOpenHelper over one file per profile that holds accounts, ledger rows, master rows and
 * metadata, and keeps each row's original JSON in raw_json. The insert methods take a database
 * from the caller so a loader can batch them in its own transaction; the query methods open the
 * readable database themselves. An empty or null distribution means all distributions, through
 * (?='' OR distribution=?). date_value is compared as text, so stored dates need a format whose
 * text order matches date order.
 */
package com.quanefen.offlinesync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.json.JSONObject;

/** SQLite store for large ledger backups. */
final class LargeLedgerStore extends SQLiteOpenHelper implements AutoCloseable {
    /**
     * Must equal the version DirectSqliteBackupImporter stamps on imported files; otherwise
     * opening one of them runs onUpgrade.
     */
    static final int VERSION = 2;

    /**
     * Characters other than letters, digits, underscore and hyphen become underscores, so "a b"
     * and "a/b" share one file.
     */
    LargeLedgerStore(Context context, String profileKey) {
        super(context, "rbs_large_ledger_" + profileKey.replaceAll("[^a-zA-Z0-9_-]", "_") + ".db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS accounts (code TEXT PRIMARY KEY, name TEXT NOT NULL, distribution TEXT, raw_json TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS ledger (seq INTEGER PRIMARY KEY AUTOINCREMENT, account_code TEXT NOT NULL, distribution TEXT, date_value TEXT, debit REAL NOT NULL DEFAULT 0, credit REAL NOT NULL DEFAULT 0, raw_json TEXT NOT NULL)");
        // These indexes follow the ledger filters: account and distribution by seq for
        // ledgerRange, the same by date for date lookups, and distribution then account for the
        // grouped totals.
        db.execSQL("CREATE INDEX IF NOT EXISTS ledger_account_seq ON ledger(account_code,distribution,seq)");
        db.execSQL("CREATE INDEX IF NOT EXISTS ledger_account_date ON ledger(account_code,distribution,date_value)");
        db.execSQL("CREATE INDEX IF NOT EXISTS ledger_distribution_account ON ledger(distribution,account_code)");
        db.execSQL("CREATE INDEX IF NOT EXISTS accounts_name ON accounts(name COLLATE NOCASE)");
        db.execSQL("CREATE TABLE IF NOT EXISTS masters (table_name TEXT NOT NULL, code TEXT NOT NULL, name TEXT NOT NULL, raw_json TEXT NOT NULL, PRIMARY KEY(table_name,code))");
        db.execSQL("CREATE TABLE IF NOT EXISTS metadata (\"key\" TEXT PRIMARY KEY, \"value\" TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Handles only the step from version 1 to 2, which adds the masters table; any other
        // version pair throws, so opening the store fails.
        if (oldVersion != 1 || newVersion != 2) throw new IllegalStateException("Unsupported large-ledger schema migration");
        db.execSQL("CREATE TABLE IF NOT EXISTS masters (table_name TEXT NOT NULL, code TEXT NOT NULL, name TEXT NOT NULL, raw_json TEXT NOT NULL, PRIMARY KEY(table_name,code))");
    }

    /**
     * Accepts only the master tables "ac" and "an". A missing code or name throws JSONException,
     * and a repeated (table_name, code) pair fails the primary key.
     */
    void insertMaster(SQLiteDatabase db, String table, JSONObject row) throws Exception {
        if (!"ac".equals(table) && !"an".equals(table)) throw new IllegalArgumentException("Invalid master table");
        ContentValues values = new ContentValues();
        values.put("table_name", table); values.put("code", row.getString("code"));
        values.put("name", row.getString("name")); values.put("raw_json", row.toString());
        db.insertOrThrow("masters", null, values);
    }

    /**
     * Requires cc and a non-blank cn. A missing dcode is stored as an empty distribution, which
     * only the all-distributions filter matches; a duplicate code fails the insert under
     * CONFLICT_ABORT.
     */
    void insertAccount(SQLiteDatabase db, JSONObject row) throws Exception {
        String code = row.getString("cc");
        String name = row.optString("cn", "");
        if (name.trim().isEmpty()) {
            throw new IllegalArgumentException("CC account name (cn) missing for account " + code);
        }
        ContentValues values = new ContentValues();
        values.put("code", code);
        values.put("name", name);
        values.put("distribution", row.optString("dcode", ""));
        values.put("raw_json", row.toString());
        if (db.insertWithOnConflict("accounts", null, values, SQLiteDatabase.CONFLICT_ABORT) < 0) {
            throw new IllegalStateException("Cannot insert account " + code);
        }
    }

    /**
     * Both debit and credit keys must be present, though each value falls back to 0 when it is not
     * numeric. A missing date becomes "", which sorts before every date: such rows count in
     * tbsBalances and openingBalance but never in lastDebitDate.
     */
    void insertLedger(SQLiteDatabase db, JSONObject row) throws Exception {
        String account = row.getString("cc");
        if (!row.has("debit") || !row.has("credit")) {
            throw new IllegalArgumentException("Ledger row missing debit/credit");
        }
        ContentValues values = new ContentValues();
        values.put("account_code", account);
        values.put("distribution", row.optString("dcode", ""));
        values.put("date_value", row.optString("date", ""));
        values.put("debit", row.optDouble("debit", 0));
        values.put("credit", row.optDouble("credit", 0));
        values.put("raw_json", row.toString());
        if (db.insertOrThrow("ledger", null, values) < 0) {
            throw new IllegalStateException("Cannot insert ledger record");
        }
    }

    /**
     * The cursors returned here, by tbsBalances and by balanceTotals belong to the caller, who
     * must close them.
     */
    Cursor tbsMasters(String table) { return getReadableDatabase().rawQuery("SELECT raw_json FROM masters WHERE table_name=? ORDER BY name COLLATE NOCASE", new String[]{table}); }
    Cursor tbsBalances(String distribution, String throughDate) { String d = distribution == null ? "" : distribution; return getReadableDatabase().rawQuery("SELECT account_code,SUM(debit-credit) FROM ledger WHERE (?='' OR distribution=?) AND date_value<=? GROUP BY account_code", new String[]{d, d, throughDate}); }
    double accountBalance(String code, String distribution) { String d = distribution == null ? "" : distribution; try (Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(SUM(debit-credit),0) FROM ledger WHERE account_code=? AND (?='' OR distribution=?)", new String[]{code, d, d})) { return c.moveToFirst() ? c.getDouble(0) : 0; } }
    /**
     * Debits at or below 0.005 do not count, rows dated after today and undated rows are excluded,
     * and "" is returned when nothing matches.
     */
    String lastDebitDate(String code, String distribution, String today) { String d = distribution == null ? "" : distribution; try (Cursor c = getReadableDatabase().rawQuery("SELECT MAX(date_value) FROM ledger WHERE account_code=? AND (?='' OR distribution=?) AND debit>0.005 AND date_value<=? AND date_value<>''", new String[]{code, d, d, today})) { return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : ""; } }
    /**
     * Sums only rows strictly before fromDate, so a row on fromDate belongs to the range; earlier
     * debit 100 and credit 30 give 70.
     */
    double openingBalance(String code, String distribution, String fromDate) { if (fromDate == null || fromDate.isEmpty()) return 0; String d = distribution == null ? "" : distribution; try (Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(SUM(debit-credit),0) FROM ledger WHERE account_code=? AND (?='' OR distribution=?) AND date_value<?", new String[]{code, d, d, fromDate})) { return c.moveToFirst() ? c.getDouble(0) : 0; } }
    /**
     * An empty bound leaves that side open. Rows come back in seq order, which is insertion order,
     * each parsed from raw_json, so the whole range is held in memory.
     */
    ArrayList<JSONObject> ledgerRange(String code, String distribution, String fromDate, String toDate) throws Exception { String d = distribution == null ? "" : distribution, from = fromDate == null ? "" : fromDate, to = toDate == null ? "" : toDate; ArrayList<JSONObject> rows = new ArrayList<>(); try (Cursor c = getReadableDatabase().rawQuery("SELECT raw_json FROM ledger WHERE account_code=? AND (?='' OR distribution=?) AND (?='' OR date_value>=?) AND (?='' OR date_value<=?) ORDER BY seq", new String[]{code, d, d, from, from, to, to})) { while (c.moveToNext()) rows.add(new JSONObject(c.getString(0))); } return rows; }
    /**
     * Nets each account across the chosen distribution. Debits 500 and credits 200 add 300 to dr;
     * debits 50 and credits 120 add 70 to cr; a net within 0.005 of zero adds nothing. Element 0
     * counts all accounts, whatever the distribution.
     */
    double[] dashboardTotals(String distribution) { String d = distribution == null ? "" : distribution; double dr = 0, cr = 0; try (Cursor c = balanceTotals(d)) { while (c.moveToNext()) { double bal = c.getDouble(1) - c.getDouble(2); if (bal > .005) dr += bal; else if (bal < -.005) cr -= bal; } } long accounts = 0; try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM accounts", null)) { if (c.moveToFirst()) accounts = c.getLong(0); } return new double[]{accounts, dr, cr}; }
    Cursor balanceTotals(String distribution) { String d = distribution == null ? "" : distribution; return getReadableDatabase().rawQuery("SELECT account_code,SUM(debit) AS dr,SUM(credit) AS cr FROM ledger WHERE (?='' OR distribution=?) GROUP BY account_code", new String[]{d, d}); }
}
