/*
 * Tracks the once-per-day connectivity warning in preferences, keyed by the calendar day from
 * LicenceSecurity.today, and formats how much offline time is left since the stored "checked"
 * time. isDue compares today's date with the last acknowledged day, and acknowledge records today
 * so the warning is not due again until the date changes.
 */
package com.quanefen.offlinesync.licence;

import android.content.SharedPreferences;

public final class DailyLicenceWarning {
    private static final String WARNING_DAY = "last_connectivity_warning_day";

    private DailyLicenceWarning() {
    }

    public static boolean isDue(SharedPreferences prefs) {
        return !LicenceSecurity.today(System.currentTimeMillis())
                .equals(prefs.getString(WARNING_DAY, ""));
    }

    public static void acknowledge(SharedPreferences prefs) {
        prefs.edit()
                .putString(WARNING_DAY, LicenceSecurity.today(System.currentTimeMillis()))
                .commit();
    }

    public static String remaining(SharedPreferences prefs) {
        long elapsed = System.currentTimeMillis() - prefs.getLong("checked", 0L);
        // Example: the 7-day window is 604,800,000 ms, so 30 hours after the check this gives 5
        // days, 18 hours; once past the window it is clamped to zero rather than going negative.
        long remaining = Math.max(0L, LicenceSecurity.OFFLINE_ALLOWED_DAYS * 24L
                * 60L * 60L * 1000L - elapsed);
        long days = remaining / (24L * 60L * 60L * 1000L);
        long hours = (remaining / (60L * 60L * 1000L)) % 24L;
        return days + " days, " + hours + " hours remaining";
    }
}
