/*
 * Runs MainActivity under Robolectric through the licence gate, first-password setup, phone
 * enrolment and sign-in, checking the screen the activity reports and the text it shows. Each test
 * prepares state through AppHarness (a fresh device, a stored licence, an enrolled password) or by
 * writing licence preferences directly, then launches the activity and drives dialogs and buttons.
 * secureKeyguard must run before launch in the phone tests, and confirmPhone answers the activity
 * that the app started for a result.
 */
package com.quanefen.offlinesync;

import static com.quanefen.offlinesync.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import com.quanefen.offlinesync.authentication.LoginAuthentication;
import com.quanefen.offlinesync.common.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The licence gate, first password and phone enrolment, sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LicenceAndSignInTest {
    /**
     * Makes the shadow KeyguardManager report a secure lock screen; the phone-enrolment and
     * phone-login tests set this before launching.
     */
    private static void secureKeyguard() {
        shadowOf((KeyguardManager) context().getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
    }

    /**
     * Takes the next activity MainActivity started for a result, feeds the given result code back
     * to it, then idles the looper so the app handles it before the caller asserts.
     */
    private static void confirmPhone(MainActivity activity, int result) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, result, null);
        idle();
    }

    @Test
    public void newInstallStopsAtActivationWhenTheLicenceServerRefuses() {
        device();
        MainActivity activity = launch();
        // Activation needs the harness's licence server, so the test polls until the activation
        // dialog and its button exist.
        until("the activation dialog", () -> dialog() != null && dialogView(R.id.licence_activate) != null);
        ((EditText) dialogView(R.id.licence_contact)).setText("03001234567");
        clickDialog(R.id.licence_activate);
        // The Activate button is enabled again once the refusal comes back, so that is the signal
        // that the request has finished.
        until("the refusal", () -> dialogView(R.id.licence_activate).isEnabled());
        assertTrue(dialog().isShowing());
        assertEquals("This device is not registered for a licence.", ((TextView) dialogView(R.id.licence_message)).getText().toString());
        assertEquals(MainActivity.Screen.LICENCE, activity.screen);
        clickDialog(R.id.licence_exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedLicenceNearExpiryWarnsThenOpensFirstPasswordSetup() {
        // An expiry three days after today should make the licence dialog read "3 days left".
        String expiry = LicenceDates.plusDays(DateUtils.todayIso(), 3);
        licensed(expiry);
        MainActivity activity = launch();
        assertEquals("3 days left", ((TextView) dialogView(R.id.licence_days)).getText().toString());
        clickDialog(R.id.licence_ok);
        assertEquals(MainActivity.Screen.AUTH, activity.screen);
        assertNotNull(activity.findViewById(R.id.confirm_password_input));
    }

    @Test
    public void offlineWithinGraceShowsTheDailyWarningOnceAndAnExpiredLicenceNoTimeLeft() {
        // Writes a bound, active licence whose last check is 106,200,000 ms (29.5 hours) before
        // now; the test expects the offline dialog to show the remaining connectivity time.
        context().getSharedPreferences(MainActivity.LICENCE_PREFS, Context.MODE_PRIVATE).edit()
                .putString("expiry", "2099-12-31").putLong("checked", System.currentTimeMillis() - 106_200_000L)
                .putLong("checked_elapsed", SystemClock.elapsedRealtime()).putBoolean("bound_v2", true).putBoolean("active", true).commit();
        MainActivity activity = launch();
        assertEquals("5 days, 18 hours remaining", ((TextView) dialogView(R.id.connectivity_remaining)).getText().toString());
        clickDialog(R.id.licence_ok);
        assertEquals(MainActivity.Screen.AUTH, activity.screen);
        // A second launch goes straight to AUTH without anything being dismissed, showing the
        // daily warning does not return.
        MainActivity again = launch();
        assertEquals(MainActivity.Screen.AUTH, again.screen);

        // An expiry of yesterday with a check an hour ago gives a licence that has already lapsed.
        context().getSharedPreferences(MainActivity.LICENCE_PREFS, Context.MODE_PRIVATE).edit()
                .putString("expiry", LicenceDates.plusDays(DateUtils.todayIso(), -1)).putLong("checked", System.currentTimeMillis() - 3_600_000L).commit();
        MainActivity expired = launch();
        assertEquals("0 days, 0 hours remaining", ((TextView) dialogView(R.id.connectivity_remaining)).getText().toString());
        clickDialog(R.id.licence_ok);
        // Dismissing the warning on a lapsed licence returns to the licence screen, not to
        // sign-in.
        assertEquals(MainActivity.Screen.LICENCE, expired.screen);
    }

    @Test
    public void firstPasswordThenPhoneEnrolmentLeadsToSignIn() {
        licensed("2099-12-31");
        secureKeyguard();
        MainActivity activity = launch();
        ((EditText) activity.findViewById(R.id.password_input)).setText(PASSWORD);
        ((EditText) activity.findViewById(R.id.confirm_password_input)).setText(PASSWORD);
        click(activity, R.id.auth_action);
        // Confirming with RESULT_OK should store PHONE_ENROLLED in the security preferences and
        // leave the activity on the sign-in screen.
        confirmPhone(activity, Activity.RESULT_OK);
        assertTrue(context().getSharedPreferences(LoginAuthentication.SECURITY_PREFS, Context.MODE_PRIVATE)
                .getBoolean(LoginAuthentication.PHONE_ENROLLED, false));
        assertEquals(MainActivity.Screen.AUTH, activity.screen);
        // The login screen formats the stored ISO expiry as day-month-year.
        assertEquals("Licence valid until 31-12-2099", ((TextView) activity.findViewById(R.id.login_expiry)).getText().toString());
    }

    @Test
    public void wrongPasswordIsRefusedRightPasswordAndPhoneOpenTheDashboard() throws Exception {
        licensed("2099-12-31");
        enrolled();
        secureKeyguard();
        MainActivity activity = launch();
        EditText password = activity.findViewById(R.id.password_input);
        password.setText("wrong-password");
        click(activity, R.id.auth_action);
        // A wrong password leaves the activity on AUTH and sets the error on the password field
        // itself.
        assertEquals("Incorrect password", password.getError().toString());
        assertEquals(MainActivity.Screen.AUTH, activity.screen);
        password.setText(PASSWORD);
        click(activity, R.id.auth_action);
        assertEquals(MainActivity.Screen.DASHBOARD, activity.screen);

        MainActivity phone = launch();
        // A fresh launch signs in through the phone-login button alone, with no password typed.
        click(phone, R.id.phone_login);
        confirmPhone(phone, Activity.RESULT_OK);
        assertEquals(MainActivity.Screen.DASHBOARD, phone.screen);
    }
}
