/*
 * Checks that CredentialCrypto hides the text, gives a different ciphertext on each call, lets a
 * second instance on the same context decrypt it, and passes text it does not recognise as
 * encrypted straight through decrypt.
 */
package com.lanvovia.iptv.data.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CredentialCryptoTest {
    @Test
    fun encryptsWithTheStoredKeyAndPassesPlainTextThrough() {
        val ctx = RuntimeEnvironment.getApplication()
        val crypto = CredentialCrypto(ctx)
        val stored = crypto.encrypt("http://line.example:8080")
        assertFalse(stored.contains("line.example"))
        // Encrypting the same text twice gives different results, so equal stored values cannot
        // reveal equal inputs.
        assertNotEquals(stored, crypto.encrypt("http://line.example:8080"))
        assertTrue(crypto.isEncrypted(stored))
        // Another instance, as Hilt hands out, reads the same key from private storage.
        assertEquals("http://line.example:8080", CredentialCrypto(ctx).decrypt(stored))
        assertFalse(crypto.isEncrypted("plain"))
        // Plain text comes back unchanged rather than raising an error.
        assertEquals("plain", crypto.decrypt("plain"))
    }
}
