/*
 * Handles the password button. A failed licence check hands off to verifyLicence, first setup
 * stores a salted hash and starts phone enrolment, and a normal login compares the entry with the
 * stored hash. Results leave only through the supplied callbacks, so the caller decides how
 * licence checks, phone prompts and database opening are carried out. The preference keys are
 * public because ChangePassword and PhoneAuthentication read and write the same store.
 */
package com.quanefen.offlinesync.authentication;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Toast;

import java.security.SecureRandom;

/** Handles password-based login and first-password setup decisions. */
public final class LoginAuthentication {
    /**
     * Name of the private preference file that holds the salt, the hash and the phone-enrolment
     * flag.
     */
    public static final String SECURITY_PREFS = "quanefen_security";
    public static final String PASSWORD_SALT = "password_salt";
    public static final String PASSWORD_HASH = "password_hash";
    /**
     * PhoneAuthentication.handleResult sets this only after a first-setup confirmation succeeds;
     * until then a correct password restarts enrolment instead of opening the database.
     */
    public static final String PHONE_ENROLLED = "phone_auth_enrolled";

    private LoginAuthentication() { }

    public interface LicenceCheck { boolean allowed(); }
    public interface PhoneAction { void start(boolean firstSetup); }

    public static void authenticate(Activity activity, EditText passwordInput, EditText confirmPasswordInput,
            boolean firstPasswordSetup, LicenceCheck licenceCheck, Runnable verifyLicence,
            PhoneAction phoneAction, Runnable openDatabase) {
        // The licence gate runs before any input is read, so nothing is validated or stored while
        // the licence is refused.
        if (!licenceCheck.allowed()) {
            verifyLicence.run();
            return;
        }
        String password = passwordInput.getText().toString();
        // The same 6-character minimum applies to setup and to login, so a 5-character entry never
        // reaches the hash comparison.
        if (password.length() < 6) {
            passwordInput.setError("Use at least 6 characters");
            return;
        }
        SharedPreferences store = activity.getSharedPreferences(SECURITY_PREFS, Activity.MODE_PRIVATE);
        if (firstPasswordSetup) {
            // confirmPasswordInput is read only in this branch, so a login caller's field is never
            // touched.
            String confirmation = confirmPasswordInput.getText().toString();
            if (!password.equals(confirmation)) {
                confirmPasswordInput.setError("Passwords do not match");
                return;
            }
            try {
                byte[] salt = new byte[16];
                new SecureRandom().nextBytes(salt);
                String encodedSalt = Base64.encodeToString(salt, Base64.NO_WRAP);
                String hash = PasswordSecurity.hashPassword(password, salt);
                // Both keys go into one synchronous commit; if it fails, the phone step is not
                // started.
                boolean saved = store.edit().putString(PASSWORD_SALT, encodedSalt).putString(PASSWORD_HASH, hash).commit();
                if (!saved) {
                    Toast.makeText(activity, "Could not save password. Please try again.", Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(activity, "Password created. Complete phone authentication.", Toast.LENGTH_LONG).show();
                // The phone action gets true here and in the unenrolled-login case below; only the
                // phone button in PhoneAuthentication passes false.
                phoneAction.start(true);
            } catch (Exception error) {
                Toast.makeText(activity, "Password setup failed: " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
            return;
        }
        try {
            String storedSalt = store.getString(PASSWORD_SALT, "");
            String storedHash = store.getString(PASSWORD_HASH, "");
            // With an empty stored salt every entry is rejected as incorrect, because no password
            // exists yet.
            if (!storedSalt.isEmpty() && storedHash.equals(PasswordSecurity.hashPassword(password,
                    Base64.decode(storedSalt, Base64.NO_WRAP)))) {
                // A correct password on a device that is not yet enrolled restarts enrolment, for
                // example after the phone prompt was cancelled during setup.
                if (!store.getBoolean(PHONE_ENROLLED, false)) {
                    phoneAction.start(true);
                } else {
                    openDatabase.run();
                }
            } else {
                passwordInput.setError("Incorrect password");
                // Clearing the field forces a full retype after a mismatch.
                passwordInput.setText("");
            }
        } catch (Exception error) {
            // This is reached, for example, when the stored salt cannot be decoded; the typed
            // password is left in place.
            Toast.makeText(activity, "Unable to verify password.", Toast.LENGTH_LONG).show();
        }
    }
}
