/*
 * Shared limits for syncing: byte caps for backups, timeouts in milliseconds, and the redirect cap
 * used by openBackupConnection.
 */
package com.quanefen.offlinesync.sync;

public final class SyncSettings {
    /**
     * 85 MiB, which is 89,128,960 bytes; compared with a download's declared length.
     */
    public static final long MAX_COMPRESSED_BACKUP_BYTES = 85L * 1024L * 1024L;
    public static final long MAX_EXPANDED_BACKUP_BYTES = 1500L * 1024L * 1024L;
    public static final int PC_HEALTH_TIMEOUT_MS = 4_000;
    public static final int BACKUP_CONNECT_TIMEOUT_MS = 8_000;
    public static final int BACKUP_READ_TIMEOUT_MS = 45_000;
    public static final int MAX_BACKUP_REDIRECTS = 6;

    private SyncSettings() { }
}
