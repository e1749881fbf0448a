/*
 * Holds the licence timing constants and the offline checks that decide whether stored licence
 * state still permits use. today formats a millisecond time as a date in one fixed time zone, and
 * both verifiedToday and the expiry comparison in allowed depend on that same string form. allowed
 * reads what LicenceResult stored: the wall-clock and elapsed-realtime check times, the flags and
 * the expiry date.
 */
package com.quanefen.offlinesync.licence;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class LicenceSecurity {
    public static final int STARTUP_LOADING_SECONDS = 10;
    public static final int VERIFICATION_TIMEOUT_SECONDS = 10;
    public static final int OFFLINE_ALLOWED_DAYS = 7;

    private static final long DAY = 24L * 60L * 60L * 1000L;

    private LicenceSecurity() {
    }

    public static String today(long millis) {
        // Locale.US keeps the digits ASCII, so the result compares lexically with the stored
        // yyyy-MM-dd expiry.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Karachi"));
        return format.format(new Date(millis));
    }

    public static boolean verifiedToday(SharedPreferences prefs) {
        return today(System.currentTimeMillis()).equals(today(prefs.getLong("checked", 0L)));
    }

    /*
     * Wall-clock and elapsed-time checks limit offline use to the licence
     * grace period and reject a clock set back since the last check.
     */
    public static boolean allowed(SharedPreferences prefs) {
        long now = System.currentTimeMillis();
        long checked = prefs.getLong("checked", 0L);
        long clock = SystemClock.elapsedRealtime();
        long checkedClock = prefs.getLong("checked_elapsed", -1L);
        // Elapsed time below the stored value means the device rebooted since the check.
        boolean elapsedOk = clock < checkedClock
                || clock - checkedClock <= OFFLINE_ALLOWED_DAYS * DAY
                && now - checked + 300_000L >= clock - checkedClock;
        // Without a reboot, the elapsed advance must stay within the grace period and the wall
        // clock must have advanced at least as far, less five minutes: wall time moving 1 hour
        // while elapsed time moved 2 hours fails. Expiry is inclusive, since equal date strings
        // compare as 0.
        return prefs.getBoolean("bound_v2", false)
                && prefs.getBoolean("active", false)
                && checked > 0
                && now >= checked
                && now - checked <= OFFLINE_ALLOWED_DAYS * DAY
                && elapsedOk
                && prefs.getString("expiry", "").compareTo(today(now)) >= 0;
    }

    public static boolean internetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(
                manager.getActiveNetwork());
        // Only reports that the active network claims internet capability; missing capabilities
        // give false.
        return capabilities != null && capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
