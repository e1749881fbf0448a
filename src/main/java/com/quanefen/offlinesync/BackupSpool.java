/*
 * Copies a backup stream from a content Uri or an HTTP connection into a temporary .gz file in the
 * cache directory. It checks the file's GZIP header, then expands it into a second temporary file,
 * whose path jsonFile returns. Both byte counts are kept on the spool and reported through
 * Progress as the work proceeds. The caller owns the returned spool and must close it, which
 * deletes both files; on any failure create deletes them itself before rethrowing.
 */
package com.quanefen.offlinesync;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

/**
 * Streams a backup into a private GZIP spool and exposes the expanded JSON file
 * without materialising either file as a Java String.
 */
final class BackupSpool implements AutoCloseable {
    /**
     * Called after every buffer: while the backup is being copied the expanded count is always 0,
     * and during expansion both counts are passed, with the compressed one no longer changing.
     */
    interface Progress {
        void onBytes(long compressedBytes, long expandedBytes);
    }
    private final File compressedFile;
    private final File expandedFile;
    private long compressedBytes;
    private long expandedBytes;

    private BackupSpool(File compressed, File expanded) {
        compressedFile = compressed;
        expandedFile = expanded;
    }

    /**
     * Throws IOException when the resolver yields no stream; the stream is closed only after
     * create has fully spooled and expanded it.
     */
    static BackupSpool fromPhone(Context context, Uri uri, Progress progress) throws Exception {
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("Cannot open selected backup");
            return create(context, input, progress);
        }
    }

    static BackupSpool fromConnection(Context context, HttpURLConnection connection, Progress progress) throws Exception {
        try (InputStream input = connection.getInputStream()) {
            return create(context, input, progress);
        }
    }

    static BackupSpool create(Context context, InputStream input, Progress progress) throws Exception {
        File compressed = File.createTempFile("rbs_in_", ".gz", context.getCacheDir());
        File expanded = null;
        BackupSpool spool = null;
        try {
            expanded = File.createTempFile("rbs_json_", ".tmp", context.getCacheDir());
            spool = new BackupSpool(compressed, expanded);
            // One 32 KB buffer serves both the copy loop and the expansion loop.
            byte[] buffer = new byte[32 * 1024];
            try (OutputStream output = new BufferedOutputStream(new FileOutputStream(compressed))) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    spool.compressedBytes += read;
                    if (progress != null) progress.onBytes(spool.compressedBytes, 0);
                }
            }
            // Rejects any file whose first two bytes are not the GZIP magic 0x1f 0x8b; a file
            // shorter than two bytes reads -1 and fails the same way.
            try (InputStream check = new BufferedInputStream(new FileInputStream(compressed))) {
                int a = check.read();
                int b = check.read();
                if (a != 0x1f || b != 0x8b) throw new IOException("Selected file is not a GZIP backup");
            }
            try (InputStream raw = new BufferedInputStream(new FileInputStream(compressed));
                 GZIPInputStream gzip = new GZIPInputStream(raw);
                 OutputStream output = new BufferedOutputStream(new FileOutputStream(expanded))) {
                int read;
                while ((read = gzip.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    spool.expandedBytes += read;
                    if (progress != null) progress.onBytes(spool.compressedBytes, spool.expandedBytes);
                }
            }
            return spool;
        } catch (Exception | Error error) {
            if (spool == null) {
                compressed.delete();
                if (expanded != null) expanded.delete();
            } else {
                spool.close();
            }
            throw error;
        }
    }

    File jsonFile() {
        return expandedFile;
    }

    long compressedSize() {
        return compressedBytes;
    }

    long expandedSize() {
        return expandedBytes;
    }

    @Override
    public void close() {
        compressedFile.delete();
        expandedFile.delete();
    }
}
