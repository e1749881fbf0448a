/*
 * Checks that PasswordSecurity.hashPassword gives the same string for the same password and salt,
 * and a different one when the password changes by one character or the salt by its first byte.
 */
package com.quanefen.offlinesync.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordSecurityTest {
    @Test
    public void hashDependsOnPasswordAndSaltAndRepeats() throws Exception {
        byte[] salt = new byte[16], other = new byte[16];
        other[0] = 1;
        String hash = PasswordSecurity.hashPassword("secret123", salt);
        // Hashing the same inputs twice gives the same string.
        assertEquals(hash, PasswordSecurity.hashPassword("secret123", salt));
        assertNotEquals(hash, PasswordSecurity.hashPassword("secret124", salt));
        assertNotEquals(hash, PasswordSecurity.hashPassword("secret123", other));
    }
}
