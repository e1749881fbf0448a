/*
 * Date helpers for the ledger and TBS screens. Dates are kept as ISO yyyy-MM-dd text, whose text
 * order is date order, and shown as dd-MM-yyyy. Today is the Asia/Karachi day that
 * LicenceSecurity.today gives.
 */
package com.quanefen.offlinesync.common;

import com.quanefen.offlinesync.licence.LicenceSecurity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** ISO ledger dates, their display form and inclusive day counts. */
public final class DateUtils {
    private DateUtils() { }

    public static String todayIso() {
        return LicenceSecurity.today(System.currentTimeMillis());
    }

    /**
     * Accepts yyyy-MM-dd, an ISO date-time starting with one, dd-MM-yyyy and dd/MM/yyyy; anything
     * else, including impossible dates, gives "".
     */
    public static String normalizedLedgerDate(String value) {
        if (value == null) return "";
        String text = value.trim();
        if (text.matches("\\d{4}-\\d{2}-\\d{2}([T ].*)?")) return valid(text.substring(0, 10));
        if (text.matches("\\d{2}[-/]\\d{2}[-/]\\d{4}") && text.charAt(2) == text.charAt(5)) {
            return valid(text.substring(6) + "-" + text.substring(3, 5) + "-" + text.substring(0, 2));
        }
        return "";
    }

    /** Days from from to to, both counted, so one day gives 1; unreadable input gives 0. */
    public static long ledgerSelectedDays(String from, String to) {
        Date start = parse(normalizedLedgerDate(from));
        Date end = parse(normalizedLedgerDate(to));
        if (start == null || end == null) return 0;
        return Math.round((end.getTime() - start.getTime()) / 86_400_000d) + 1;
    }

    /** yyyy-MM-dd (or any form normalizedLedgerDate reads) as dd-MM-yyyy; other text unchanged. */
    public static String pakistanDateDashed(String value) {
        String iso = normalizedLedgerDate(value);
        if (iso.isEmpty()) return value == null ? "" : value;
        return iso.substring(8) + "-" + iso.substring(5, 7) + "-" + iso.substring(0, 4);
    }

    private static String valid(String iso) {
        return parse(iso) == null ? "" : iso;
    }

    private static Date parse(String iso) {
        if (iso.isEmpty()) return null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(iso);
        } catch (ParseException error) {
            return null;
        }
    }
}
