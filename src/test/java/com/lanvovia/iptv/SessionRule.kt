/*
 * A JUnit rule that gives every test the same credential key file before it runs and clears the
 * saved session after it.
 */
package com.lanvovia.iptv

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanvovia.iptv.data.repo.SessionRepository
import com.lanvovia.iptv.data.security.CredentialCrypto
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * The session's DataStore is one per process while each test gets new app files, so the tests of
 * one class share a credential key and each leaves the session empty for the next.
 */
class SessionRule : ExternalResource() {
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()

    override fun before() {
        // Written before anything reads the key, so a session encrypted in an earlier test of the
        // class still decrypts.
        File(ctx.filesDir, "credential.key").writeBytes(ByteArray(32) { 7 })
    }

    override fun after() = runBlocking { SessionRepository(ctx, CredentialCrypto(ctx)).clear() }
}
