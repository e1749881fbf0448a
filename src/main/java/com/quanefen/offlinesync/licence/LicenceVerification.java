/*
 * Talks to the licence server with HTTPS form POSTs carrying the contact and a per-install device
 * identifier. The identifier is 32 random bytes written as 64 hex characters. It is generated once
 * and kept in preferences only in encrypted form under an Android Keystore AES-GCM key, so later
 * calls decrypt the same value. check gets the identifier first, then posts to the status or
 * activation endpoint. For a pending activation it checks the server clock, saves the contact and
 * re-posts with confirmation.
 */
package com.quanefen.offlinesync.licence;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Sends licence information to the configured HTTPS verification endpoint. */
public final class LicenceVerification {
    public interface ResultHandler {
        void accept(JSONObject response);
    }

    private final SharedPreferences licencePrefs;

    public LicenceVerification(SharedPreferences prefs) {
        licencePrefs = prefs;
    }

    private SharedPreferences licencePrefs() {
        return licencePrefs;
    }

    /**
     * The key alias is fixed, so every call reuses one key. Decryption needs device_cipher and
     * device_iv from the same commit; otherwise doFinal throws, and the exception reaches the
     * caller.
     */
    private String licenceDevice() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        String alias = "rbs_ledger_licence_v2";
        if (!store.containsAlias(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        SecretKey key = (SecretKey) store.getKey(alias, null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        String encoded = licencePrefs().getString("device_cipher", "");
        if (!encoded.isEmpty()) {
            // 128 is the GCM tag length in bits, matching the encryption done with the provider's
            // generated IV.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(
                    128,
                    Base64.decode(licencePrefs().getString("device_iv", ""), Base64.NO_WRAP)));
            byte[] plain = cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP));
            return new String(plain, StandardCharsets.UTF_8);
        }
        byte[] raw = new byte[32];
        new SecureRandom().nextBytes(raw);
        StringBuilder builder = new StringBuilder();
        // Masking with 0xff keeps a negative byte to two hex digits: -1 becomes "ff", not
        // "ffffffff".
        for (byte value : raw) {
            builder.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        // No IV is passed, so the Keystore picks a random one; getIV reads it back so it can be
        // stored next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(
                builder.toString().getBytes(StandardCharsets.UTF_8));
        // The identifier is returned only after both values commit, so a caller never uses one
        // that a later call would not reproduce.
        if (!licencePrefs().edit()
                .putString("device_cipher", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .putString("device_iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .commit()) {
            throw new IOException("Credential storage failed");
        }
        return builder.toString();
    }

    public String backupCredential() throws Exception {
        return licenceDevice();
    }

    /**
     * Redirects are refused and each timeout is 10 seconds. A non-200 status and a body over
     * 16,384 bytes both become IOExceptions, so the caller gets either a parsed JSONObject or an
     * exception. The connection is disconnected in every case.
     */
    private JSONObject licencePost(
            String action,
            String contact,
            String device,
            boolean confirm) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                "https://licence.example/account_ledger/" + action).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty(
                    "Content-Type",
                    "application/x-www-form-urlencoded");
            String form = "contact=" + URLEncoder.encode(contact, "UTF-8")
                    + "&device_id=" + device
                    + (confirm ? "&confirm=1" : "");
            byte[] body = form.getBytes(StandardCharsets.UTF_8);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Server unavailable");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    // The size is checked after each read of up to 2048 bytes, so the buffer can
                    // pass the limit by at most one read before the throw.
                    if (output.size() > 16_384) {
                        throw new IOException("Response too large");
                    }
                }
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    /*
     * When activation is pending, the contact is stored on this device and the
     * activation request is sent again with confirmation.
     */
    public JSONObject check(String contact, boolean activationRequested) throws Exception {
        // The identifier is fetched before any network call, so keystore or storage failures
        // surface before the server is contacted.
        String device = licenceDevice();
        JSONObject response = licencePost(
                activationRequested ? "activate.php" : "check_status.php",
                contact,
                device,
                false);
        if (activationRequested && "pending".equals(response.optString("result"))) {
            // A server time more than 300,000 ms (five minutes) from the device clock returns
            // "clock" without saving or confirming, the same tolerance LicenceResult.apply uses.
            if (Math.abs(response.optLong("server_ms", 0L) - System.currentTimeMillis())
                    > 300_000L) {
                return new JSONObject().put("result", "clock");
            }
            if (!licencePrefs().edit()
                    .putString("contact", response.optString("contact", contact))
                    .putBoolean("active", false)
                    .commit()) {
                return new JSONObject().put("result", "storage");
            }
            // The confirmed response replaces the pending one; any non-pending response is
            // returned unchanged.
            return licencePost("activate.php", contact, device, true);
        }
        return response;
    }
}
