package com.lanvovia.iptv.data.repo

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.lanvovia.iptv.data.security.CredentialCrypto
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Persists the account with encrypted values. */
@Singleton
class SessionRepository @Inject constructor(
    @ApplicationContext private val ctx: Context,
    private val crypto: CredentialCrypto,
) {
    private val keyServer = stringPreferencesKey("server")
    private val keyUser = stringPreferencesKey("user")
    private val keyPass = stringPreferencesKey("pass")

    /** Emits null when no complete account is stored. */
    val account: Flow<Account?> = ctx.dataStore.data.map { p ->
        fun dec(key: Preferences.Key<String>): String? = p[key]?.let { crypto.decrypt(it) }
        val s = dec(keyServer); val u = dec(keyUser); val pw = dec(keyPass)
        if (s.isNullOrBlank() || u.isNullOrBlank() || pw == null) null else Account(s, u, pw)
    }

    suspend fun save(server: String, user: String, pass: String) {
        ctx.dataStore.edit {
            it[keyServer] = crypto.encrypt(server.trimEnd(*charArrayOf()))
            it[keyUser] = crypto.encrypt(user)
            it[keyPass] = crypto.encrypt(pass)
        }
    }

    suspend fun clear() { ctx.dataStore.edit { it.clear() } }
}
