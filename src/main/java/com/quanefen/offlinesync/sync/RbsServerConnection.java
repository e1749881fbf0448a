/*
 * Sends one form-encoded POST to a fixed HTTPS endpoint, either to check a key (action=check) or
 * to start a backup download. It returns the open connection for the caller to read and
 * disconnect. A non-200 status, or for downloads a content type other than application/gzip or a
 * declared length over the compressed limit, becomes an IOException, and the connection is
 * disconnected first.
 */
package com.quanefen.offlinesync.sync;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class RbsServerConnection {
    public static final String ENDPOINT = "https://ledger-sync.example/account_ledger/download.php";

    public static HttpURLConnection open(String contact, String credential, String database,
                                  String key, String generation,
                                  boolean check) throws Exception {
        URL url = new URL(ENDPOINT);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            // Redirects are not followed, so a 3xx reply reaches the status check below and
            // becomes an error.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(SyncSettings.BACKUP_CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(SyncSettings.BACKUP_READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Each field value is URL-encoded as UTF-8; action is one of two fixed words and is
            // sent as is.
            String body = "contact=" + URLEncoder.encode(contact, "UTF-8") +
                    "&device_id=" + URLEncoder.encode(credential, "UTF-8") +
                    "&database=" + URLEncoder.encode(database, "UTF-8") +
                    "&key=" + URLEncoder.encode(key, "UTF-8") +
                    "&generation=" + URLEncoder.encode(generation, "UTF-8") +
                    "&action=" + (check ? "check" : "download");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // Use the start of the server's error body as the message when there is one.
                String message = "HTTP " + status;
                try (InputStream err = conn.getErrorStream()) {
                    if (err != null) {
                        byte[] buf = new byte[512];
                        // Only one read is made, at most 512 bytes, so a longer error body is cut
                        // short.
                        int read = err.read(buf);
                        if (read > 0) message = new String(buf, 0, read, StandardCharsets.UTF_8);
                    }
                }
                throw new IOException(message);
            }
            if (!check &&
                    !"application/gzip".equals(conn.getContentType())) {
                throw new IOException("Unexpected backup response");
            }
            // getContentLength returns -1 when no length is declared, and -1 passes this check;
            // the cap is 85 MiB, 89,128,960 bytes.
            if (!check &&
                    conn.getContentLength() > SyncSettings.MAX_COMPRESSED_BACKUP_BYTES) {
                throw new IOException("Backup exceeds size limit");
            }
            return conn;
        } catch (Exception e) {
            conn.disconnect();
            throw e;
        }
    }
}
