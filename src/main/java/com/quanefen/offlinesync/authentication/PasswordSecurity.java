/*
 * Derives the stored password hash: PBKDF2 with HMAC-SHA256 over the password and the caller's
 * random salt, returned as Base64 text that LoginAuthentication and ChangePassword compare.
 */
package com.quanefen.offlinesync.authentication;

import android.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Salted, deliberately slow password hashing. */
public final class PasswordSecurity {
    private static final int ITERATIONS = 100_000;
    private static final int KEY_BITS = 256;

    private PasswordSecurity() { }

    public static String hashPassword(String password, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS);
        try {
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } finally {
            spec.clearPassword();
        }
    }
}
