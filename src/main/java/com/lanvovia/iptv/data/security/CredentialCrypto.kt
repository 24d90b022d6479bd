/*
 * Encrypts and decrypts strings with one AES key that is read from a file in the app's private
 * directory, and written there first if the file is missing. encrypt draws a fresh random IV on
 * each call, so the same text never gives the same output twice. decrypt splits that IV back off
 * the decoded bytes and lets GCM verify the tag.
 */
package com.lanvovia.iptv.data.security

import android.content.Context
import android.util.Base64
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.inject.Inject

/**
 * AES-256-GCM for stored credentials and URLs. The key is random, made on first use and kept in
 * the app's private files. Ciphertext is PREFIX + Base64(iv + sealed bytes); values without the
 * prefix are plain text and decrypt hands them back unchanged.
 */
class CredentialCrypto @Inject constructor(@ApplicationContext private val context: Context) {

    /**
     * Loaded only on the first encrypt or decrypt of a prefixed value, because decrypt returns
     * plain text before touching the key.
     */
    private val key: SecretKeySpec by lazy {
        // One lock for all instances, so two first uses cannot write different keys.
        synchronized(CredentialCrypto::class.java) {
            val file = File(context.filesDir, KEY_FILE)
            // Once written, the file is reused on every run; if it goes missing, a new key is
            // made, and values sealed under the old key can no longer be decrypted.
            if (!file.exists()) file.writeBytes(ByteArray(32).also(random::nextBytes))
            SecretKeySpec(file.readBytes(), "AES")
        }
    }

    fun isEncrypted(value: String): Boolean = value.startsWith(PREFIX)

    fun encrypt(plain: String): String {
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        // Example: 10 bytes of UTF-8 text give 12 IV bytes, 10 cipher bytes and 16 tag bytes, 38
        // in all, before Base64 and the prefix.
        return PREFIX + Base64.encodeToString(iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    fun decrypt(stored: String): String {
        if (!isEncrypted(stored)) return stored
        val bytes = Base64.decode(stored.removePrefix(PREFIX), Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The first 12 bytes are the IV; the rest, cipher bytes plus tag, goes to doFinal, which
        // throws if the tag does not match the data or key.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES))
        return String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES), Charsets.UTF_8)
    }

    private companion object {
        const val PREFIX = "enc1:"
        const val KEY_FILE = "credential.key"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
        val random = SecureRandom()
    }
}
