/*
 * Rejects a backup unless its recorded SQL database name exactly matches the configured one,
 * reporting each failure as an IOException carrying a user-facing message.
 */
package com.quanefen.offlinesync.database;

import java.io.IOException;

/** Verifies the SQL database identity contained in a backup against the expected SQL database name. */
public final class DatabaseIdentity {
    public static void validate(String expectedSqlName, String actual) throws IOException {
        if (expectedSqlName == null || expectedSqlName.trim().isEmpty()) {
            throw new IOException("Database Identity Required! Configure the exact SQL Database Name in administrator database settings before syncing.");
        }
        if (actual == null || actual.trim().isEmpty()) {
            throw new IOException("Database Identity Required! This backup has no SQL database identity. Create a fresh backup using the updated PC server.");
        }
        // Blank-only names fail above, but this comparison is exact and case-sensitive with no
        // trimming, so "Shop " differs from "Shop".
        if (!expectedSqlName.equals(actual)) {
            throw new IOException("Database Mismatch!\nSelected Database: " + expectedSqlName + "\nBackup Database: " + actual + "\nPlease select the correct database backup and try again.");
        }
    }
}
