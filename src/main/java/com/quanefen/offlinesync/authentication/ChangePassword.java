/*
 * Checks the typed current password against the salt and hash in the shared security preferences,
 * then replaces both with a fresh random salt and the new password's hash. The caller's
 * DialogFactory turns the inflated content into a shown AlertDialog. The button listeners are
 * attached after that and read the preferences only when Update is pressed. A failed check marks
 * the offending field and leaves the dialog open.
 */
package com.quanefen.offlinesync.authentication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quanefen.offlinesync.R;

import java.security.SecureRandom;

/** Lets the user replace the stored password after verifying the current one. */
public final class ChangePassword {
    private ChangePassword() {
    }

    /** Builds the password-change dialog, shows it through the factory and validates the update. */
    public static void show(final Activity activity, final DialogFactory dialogFactory) {
        LinearLayout view = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.dialog_change_password, null);
        EditText oldPassword = view.findViewById(R.id.change_old_password);
        EditText newPassword = view.findViewById(R.id.change_new_password);
        EditText confirmPassword = view.findViewById(R.id.change_confirm_password);
        Button cancel = view.findViewById(R.id.cancel);
        Button update = view.findViewById(R.id.update);

        // Both listeners dismiss this dialog, so the factory must return the dialog it showed.
        final AlertDialog dialog = dialogFactory.show(view);
        cancel.setOnClickListener(v -> dialog.dismiss());
        update.setOnClickListener(v -> {
            try {
                SharedPreferences store = activity.getSharedPreferences(LoginAuthentication.SECURITY_PREFS,
                        Activity.MODE_PRIVATE);
                // An empty salt means no password has been stored, and the check below then fails
                // before anything is decoded.
                String encodedSalt = store.getString(LoginAuthentication.PASSWORD_SALT, "");
                String storedHash = store.getString(LoginAuthentication.PASSWORD_HASH, "");
                if (encodedSalt.isEmpty() || !storedHash.equals(PasswordSecurity.hashPassword(
                        oldPassword.getText().toString(), Base64.decode(encodedSalt, Base64.NO_WRAP)))) {
                    oldPassword.setError("Incorrect current password");
                    return;
                }
                String replacement = newPassword.getText().toString();
                if (replacement.length() < 6) {
                    newPassword.setError("Use at least 6 characters");
                    return;
                }
                if (!replacement.equals(confirmPassword.getText().toString())) {
                    confirmPassword.setError("Passwords do not match");
                    return;
                }
                // A new 16-byte salt is drawn on every change, so the old salt is never paired
                // with the new hash.
                byte[] salt = new byte[16];
                new SecureRandom().nextBytes(salt);
                // commit writes salt and hash in one synchronous edit and reports the result, so
                // the dialog closes only after both are stored.
                boolean saved = store.edit()
                        .putString(LoginAuthentication.PASSWORD_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                        .putString(LoginAuthentication.PASSWORD_HASH, PasswordSecurity.hashPassword(replacement, salt))
                        .commit();
                if (!saved) {
                    Toast.makeText(activity, "Unable to save password", Toast.LENGTH_LONG).show();
                    return;
                }
                dialog.dismiss();
                Toast.makeText(activity, "Password updated", Toast.LENGTH_SHORT).show();
            } catch (Exception error) {
                Toast.makeText(activity, "Unable to update password", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The implementation wraps the content in an AlertDialog, shows it and must return that same
     * dialog.
     */
    public interface DialogFactory {
        AlertDialog show(LinearLayout content);
    }
}
