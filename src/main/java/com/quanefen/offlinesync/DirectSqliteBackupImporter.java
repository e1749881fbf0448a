/*
 * Imports a gzip-compressed SQLite backup for one profile. It decompresses the stream into a
 * .incoming staging file, validates it with BackupValidation and stamps schema version 2. It then
 * renames the staging file over the profile's database, keeping the old file as .previous until
 * the new one validates again in place. Progress receives a message and a percentage at each
 * phase. Any failure deletes the staging file, and a failure after the swap puts the previous
 * database back.
 */
package com.quanefen.offlinesync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quanefen.offlinesync.sync.SyncSettings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Streams a gzip SQLite backup into a staging file, validates it and swaps it
 * in as the private database of the backup profile.
 */
final class DirectSqliteBackupImporter {
    interface Progress { void update(String message, int percent); }

    private final Context context;
    DirectSqliteBackupImporter(Context context) { this.context = context; }

    /** @return account count and raw ledger-row count. */
    int[] importGzip(InputStream input, String profile, String expectedDatabaseName, Progress progress) throws Exception {
        // Uses the same sanitising as the LargeLedgerStore constructor, so the import replaces the
        // file that store opens; profile "north/1" gives rbs_large_ledger_north_1.db.
        String fileName = "rbs_large_ledger_" + profile.replaceAll("[^a-zA-Z0-9_-]", "_") + ".db";
        File output = context.getDatabasePath(fileName);
        File parent = output.getParentFile();
        if (!parent.exists() && !parent.mkdirs()) throw new IOException("Cannot create SQLite directory");
        File temporary = new File(parent, fileName + ".incoming");
        File previous = new File(parent, fileName + ".previous");
        // A leftover staging file from an aborted import is removed first; if it cannot be
        // removed, nothing is written.
        if (temporary.exists() && !temporary.delete()) throw new IOException("Cannot clear previous temporary backup");

        long startTime = System.currentTimeMillis();
        try {
            progress.update("Decompressing SQLite database...", 51);
            long total = 0;
            try (GZIPInputStream gzip = new GZIPInputStream(new BufferedInputStream(input, 64 * 1024));
                 OutputStream database = new BufferedOutputStream(new FileOutputStream(temporary), 64 * 1024)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = gzip.read(buffer)) != -1) {
                    total += read;
                    // The limit counts expanded bytes, so output stops past 1,572,864,000 bytes
                    // (1500 × 1024 × 1024) whatever the compressed size.
                    if (total > SyncSettings.MAX_EXPANDED_BACKUP_BYTES) throw new IOException("SQLite backup exceeds 1.5 GB safety limit");
                    database.write(buffer, 0, read);
                }
            }
            // Fewer than 100 expanded bytes is rejected as empty before SQLite ever opens the
            // file.
            if (total < 100) throw new IOException("SQLite backup is empty");
            progress.update("Checking SQLite integrity...", 76);
            int[] counts = BackupValidation.validate(temporary, expectedDatabaseName);
            // Stamp the schema version that LargeLedgerStore expects.
            SQLiteDatabase versionDatabase = null;
            try {
                versionDatabase = SQLiteDatabase.openDatabase(temporary.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
                // The store's own version, so SQLiteOpenHelper opens the activated file without
                // running onCreate or onUpgrade.
                versionDatabase.setVersion(LargeLedgerStore.VERSION);
            } finally {
                if (versionDatabase != null) versionDatabase.close();
            }
            Log.i("RBS_SQLITE_SYNC", "Decompressed and validated in " + (System.currentTimeMillis() - startTime) + " ms; bytes=" + total);
            progress.update("Activating SQLite database...", 94);
            if (previous.exists() && !previous.delete()) throw new IOException("Cannot remove previous recovery file");
            if (output.exists()) {
                // Do not relocate a database while it still has a non-empty WAL journal.
                File wal = new File(output.getPath() + "-wal");
                // A non-empty -wal file can hold committed pages that are not yet in the main
                // file, and renaming the main file alone would separate them.
                if (wal.exists() && wal.length() > 0) throw new IOException("Active database has an open WAL journal; restart the app and retry");
                if (!output.renameTo(previous)) throw new IOException("Cannot preserve previous SQLite database");
            }
            // If the swap fails, the preserved database is renamed back so the profile keeps its
            // old data.
            if (!temporary.renameTo(output)) {
                if (previous.exists()) previous.renameTo(output);
                throw new IOException("Cannot activate downloaded SQLite database");
            }
            try {
                // Validates again at the final path; on failure the new file is deleted and
                // .previous is restored. The counts returned are those from the first validation.
                BackupValidation.validate(output, expectedDatabaseName);
            } catch (Exception validationError) {
                output.delete();
                if (previous.exists()) previous.renameTo(output);
                throw validationError;
            }
            if (previous.exists()) previous.delete();
            Log.i("RBS_SQLITE_SYNC", "SQLite activation complete in " + (System.currentTimeMillis() - startTime) + " ms");
            return counts;
        } catch (Exception | Error error) {
            if (temporary.exists()) temporary.delete();
            throw error;
        }
    }
}
