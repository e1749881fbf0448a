/*
 * Runs the device-credential step of sign-in. start checks that the phone has a secure lock and
 * launches the system confirm-credential screen, and the activity must forward its results to
 * handleResult. The firstSetup flag given to start is held in pendingFirstSetup until the result
 * arrives. An enrolment success then records PHONE_ENROLLED and returns to sign-in, while an
 * ordinary success opens the database. bindLogin wires the phone button to start a non-setup
 * prompt only after the licence and enrolment checks pass.
 */
package com.quanefen.offlinesync.authentication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.Toast;

/** Handles phone-credential prompts and their result callback. */
public final class PhoneAuthentication {
    /**
     * Request code that matches results in handleResult to the launch in start.
     */
    private static final int PHONE_AUTH_REQUEST = 4401;

    private final Activity activity;
    /**
     * Carries start's firstSetup across the activity round trip; it lives only in this object, so
     * a new instance starts at false.
     */
    private boolean pendingFirstSetup = false;

    public PhoneAuthentication(Activity activity) {
        this.activity = activity;
    }

    public void bindLogin(Button phoneLoginButton, LoginAuthentication.LicenceCheck licenceCheck,
            Runnable verifyLicence, LoginAuthentication.PhoneAction phoneAction) {
        // A layout without the phone button is allowed; no listener is attached then.
        if (phoneLoginButton != null) {
            phoneLoginButton.setOnClickListener(v -> {
                if (!licenceCheck.allowed()) {
                    verifyLicence.run();
                    return;
                }
                SharedPreferences store = activity.getSharedPreferences(LoginAuthentication.SECURITY_PREFS,
                        Activity.MODE_PRIVATE);
                // Phone-only sign-in is refused until one enrolment has completed.
                if (!store.getBoolean(LoginAuthentication.PHONE_ENROLLED, false)) {
                    Toast.makeText(activity, "Complete initial password and phone setup first", Toast.LENGTH_LONG).show();
                    return;
                }
                phoneAction.start(false);
            });
        }
    }

    public void start(boolean firstSetup, Runnable showAuthenticationScreen) {
        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // Without a secure lock there is no credential to confirm; the dialog's OK returns the
        // user to the sign-in screen.
        if (keyguard == null || !keyguard.isDeviceSecure()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Phone authentication required")
                    .setMessage("Configure a secure phone PIN, pattern, password or supported biometric unlock in Android Settings before using this app.")
                    .setPositiveButton("OK", (d, w) -> showAuthenticationScreen.run())
                    .show();
            return;
        }
        // Recorded before launching so that handleResult can tell enrolment from login.
        pendingFirstSetup = firstSetup;
        Intent credentialIntent = keyguard.createConfirmDeviceCredentialIntent(
                "QuaneFen Account Ledger", "Confirm your phone identity to continue");
        // createConfirmDeviceCredentialIntent may return null; in that case no activity starts and
        // no result arrives.
        if (credentialIntent == null) {
            Toast.makeText(activity, "Phone authentication is unavailable", Toast.LENGTH_LONG).show();
            return;
        }
        activity.startActivityForResult(credentialIntent, PHONE_AUTH_REQUEST);
    }

    public void handleResult(int requestCode, int resultCode, Runnable showAuthenticationScreen, Runnable openDatabase) {
        // Results for other request codes are ignored.
        if (requestCode != PHONE_AUTH_REQUEST) {
            return;
        }
        // Any non-OK result, including a cancelled prompt, returns to sign-in without recording
        // enrolment, so the next correct password restarts it.
        if (resultCode != Activity.RESULT_OK) {
            Toast.makeText(activity, "Phone authentication is required", Toast.LENGTH_LONG).show();
            showAuthenticationScreen.run();
        } else if (pendingFirstSetup) {
            // Cleared before saving so that a later non-setup success opens the database.
            pendingFirstSetup = false;
            // apply writes in the background but updates the in-memory preferences at once, so the
            // next enrolment check already sees true.
            activity.getSharedPreferences(LoginAuthentication.SECURITY_PREFS, Activity.MODE_PRIVATE).edit()
                    .putBoolean(LoginAuthentication.PHONE_ENROLLED, true).apply();
            Toast.makeText(activity, "Setup complete. Sign in with password or phone authentication.",
                    Toast.LENGTH_LONG).show();
            showAuthenticationScreen.run();
        } else {
            openDatabase.run();
        }
    }
}
