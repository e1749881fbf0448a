/*
 * Static checks for the fields of a scanned sync code. The payload must have exactly five fields:
 * a fixed tag, version "1", a dotted IPv4 address, "8585" and 32 lowercase hex digits.
 */
package com.quanefen.offlinesync.sync;

public final class QrSync {
    private QrSync() { }

    public static boolean validLocalIp(String ip) {
        if (!ip.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) return false;
        try {
            for (String part : ip.split("\\.")) {
                if (Integer.parseInt(part) > 255) return false;
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean validPayload(String[] fields) {
        return fields.length == 5
                && "RBS-SQLSYNC".equals(fields[0])
                && "1".equals(fields[1])
                && "8585".equals(fields[3])
                && fields[4].matches("[a-f0-9]{32}")
                && validLocalIp(fields[2]);
    }
}
