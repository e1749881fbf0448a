/*
 * Turns a verification server response into stored licence state and a short status string. An
 * "active" result is stored only when the server time is within five minutes of the device clock
 * and the expiry is a yyyy-MM-dd date. Otherwise "active" is cleared and "clock" or "storage" is
 * returned. Other definite results clear "active" and keep the entered contact. "unavailable",
 * which a null response also yields, leaves stored state untouched.
 */
package com.quanefen.offlinesync.licence;

import android.content.SharedPreferences;
import android.os.SystemClock;

import org.json.JSONObject;

public final class LicenceResult {
    private LicenceResult() {
    }

    public static String apply(
            SharedPreferences prefs,
            JSONObject response,
            String enteredContact) {
        String result = response == null ? "unavailable"
                : response.optString("result", "unavailable");
        if (result.equals("active")) {
            long serverTime = response.optLong("server_ms", 0L);
            long deviceTime = System.currentTimeMillis();
            String expiry = response.optString("expiry_date", "");
            boolean trustedTime = Math.abs(serverTime - deviceTime) <= 300_000L
                    && expiry.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}");
            // The same commit records both the wall-clock and elapsed-realtime check times, which
            // LicenceSecurity.allowed later compares; if the commit fails, the code falls through
            // and returns "storage".
            if (trustedTime && prefs.edit()
                    .putString("contact", response.optString("contact", enteredContact))
                    .putString("name", response.optString("name"))
                    .putString("expiry", expiry)
                    .putLong("checked", deviceTime)
                    .putLong("checked_elapsed", SystemClock.elapsedRealtime())
                    .putBoolean("bound_v2", true)
                    .putBoolean("active", true)
                    .commit()) {
                return "active";
            }
            prefs.edit().putBoolean("active", false).commit();
            return trustedTime ? "storage" : "clock";
        }
        if (!result.equals("unavailable")) {
            prefs.edit()
                    .putBoolean("active", false)
                    .putString("contact", enteredContact)
                    .commit();
        }
        return result;
    }
}
