/*
 * Network helpers for syncing: a health probe of a local server on port 8585, checks and rewriting
 * of online backup links, and a backup opener that follows redirects by hand. verifyOnlineBackup
 * chains onlineDownloadUrl and openBackupConnection, and reads only the first two bytes of the
 * body. The probe and the link checks turn failures into false or an unchanged link, while the
 * opening path throws.
 */
package com.quanefen.offlinesync.sync;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SyncConnection {
    private SyncConnection() { }

    public static boolean verifyLocalServer(String host) {
        return verifyLocalServer(host, null);
    }

    /**
     * Returns true only for status 200 together with the exact identification header value; any
     * exception, including a timeout after 4 seconds, returns false.
     */
    public static boolean verifyLocalServer(String host, String phoneName) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("http://" + host + ":8585/health");
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            if (phoneName != null) {
                // The name is URL-encoded to fit in a header value, so "My Phone" is sent as
                // "My+Phone".
                connection.setRequestProperty("X-Rbs-Phone-Name",
                        URLEncoder.encode(phoneName, "UTF-8"));
            }
            connection.setConnectTimeout(SyncSettings.PC_HEALTH_TIMEOUT_MS);
            connection.setReadTimeout(SyncSettings.PC_HEALTH_TIMEOUT_MS);
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK &&
                    "QuaneFen-Ledger".equals(
                            connection.getHeaderField("X-QuaneFen-Server"));
        } catch (Exception ignored) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Accepts only https links with a non-empty host and no user-info part; text that does not
     * parse as a URL returns false.
     */
    public static boolean validBackupLink(String value) {
        try {
            URL url = new URL(value);
            return "https".equalsIgnoreCase(url.getProtocol()) &&
                    url.getHost() != null &&
                    !url.getHost().isEmpty() &&
                    url.getUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    // Turns a Google Drive share link into its direct-download form; other links pass through.
    public static String onlineDownloadUrl(String value) {
        try {
            URL url = new URL(value);
            if (url.getHost().toLowerCase(Locale.US).equals("drive.google.com")) {
                Matcher matcher = Pattern.compile("/file/d/([A-Za-z0-9_-]+)")
                        .matcher(url.getPath());
                if (matcher.find()) {
                    return "https://drive.usercontent.google.com/download?id=" +
                            matcher.group(1) + "&export=download&confirm=t";
                }
            }
        } catch (Exception ignored) { }
        return value;
    }

    public static HttpURLConnection openBackupConnection(String value) throws Exception {
        URL url = new URL(value);
        // Each pass makes one request, and there are at most six, so five redirects in a row are
        // followed and a sixth throws.
        for (int i = 0; i < SyncSettings.MAX_BACKUP_REDIRECTS; i++) {
            String protocol = url.getProtocol();
            // The protocol is checked again on every hop, so a redirect to any non-web scheme is
            // refused.
            if (!"https".equalsIgnoreCase(protocol) &&
                    !"http".equalsIgnoreCase(protocol)) {
                throw new Exception("Unsupported backup URL protocol");
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(SyncSettings.BACKUP_CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(SyncSettings.BACKUP_READ_TIMEOUT_MS);
            connection.setRequestProperty("Accept",
                    "application/octet-stream, application/gzip, */*");
            connection.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36");
            int status = connection.getResponseCode();
            // Redirects are followed by hand so an https link can't be downgraded to http.
            if (status == HttpURLConnection.HTTP_MOVED_PERM ||
                    status == HttpURLConnection.HTTP_MOVED_TEMP ||
                    status == HttpURLConnection.HTTP_SEE_OTHER ||
                    status == 307 || status == 308) {
                String next = connection.getHeaderField("Location");
                connection.disconnect();
                if (next == null) throw new Exception("Backup redirect missing destination");
                // Location is resolved against the current URL, so a relative target such as
                // "/file" keeps the current host.
                URL redirected = new URL(url, next);
                if ("https".equalsIgnoreCase(url.getProtocol()) &&
                        !"https".equalsIgnoreCase(redirected.getProtocol())) {
                    throw new Exception("Insecure backup redirect blocked");
                }
                url = redirected;
                continue;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new Exception("Backup HTTP " + status);
            }
            // The caller owns the returned connection and must disconnect it.
            return connection;
        }
        throw new Exception("Too many backup redirects");
    }

    public static void verifyOnlineBackup(String value) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = openBackupConnection(onlineDownloadUrl(value));
            try (InputStream input = new BufferedInputStream(connection.getInputStream())) {
                // gzip magic bytes
                int first = input.read();
                // read returns -1 at end of stream, so an empty or one-byte body also fails this
                // check.
                int second = input.read();
                if (first != 0x1f || second != 0x8b) {
                    throw new Exception("Backup link returned a webpage or other content instead of a compressed SQLite backup. Check public file access or use a direct-download HTTPS link.");
                }
            }
        } finally {
            // Only two bytes are read; disconnecting drops the rest of the download.
            if (connection != null) connection.disconnect();
        }
    }
}
