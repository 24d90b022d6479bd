package com.lanvovia.iptv.data.repo

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.lanvovia.iptv.data.db.AccountDao
import com.lanvovia.iptv.data.security.CredentialCrypto
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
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

    /**
     * Makes the saved playlist with this row id the active one and marks it used now; an unknown
     * id changes nothing. The DAO comes from the singleton component, as the constructor is fixed.
     */
    suspend fun selectAccount(accountId: Long) {
        val dao = EntryPoints.get(ctx.applicationContext, AccountDaoEntryPoint::class.java).accountDao()
        val row = dao.get(accountId) ?: return
        save(crypto.decrypt(row.server), crypto.decrypt(row.username), crypto.decrypt(row.password))
        dao.upsert(row.copy(last_used = System.currentTimeMillis()))
    }

    private val resync = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Emits when the user asks to reload the active playlist's catalogue. */
    val resyncRequests: SharedFlow<Unit> = resync

    fun requestResync() { resync.tryEmit(Unit) }

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface AccountDaoEntryPoint {
        fun accountDao(): AccountDao
    }
}
