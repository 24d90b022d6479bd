/*
 * Lists the stored IPTV accounts, tracks which server and user the session has active, and drives
 * the add-playlist form. Each emission from the account DAO first re-saves any plain-text rows in
 * encrypted form, then publishes decrypted copies. The form is edited through update. Then add
 * validates it, authenticates, loads each category list while reporting progress, stores the
 * encrypted account and the session, and resets the form. activate and delete change the session
 * and the stored rows, and delete also clears the data stored under the playlist key.
 */
package com.lanvovia.iptv.ui.playlist

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.iptv.data.db.AccountDao
import com.lanvovia.iptv.data.db.AccountEntity
import com.lanvovia.iptv.data.db.AppDatabase
import com.lanvovia.iptv.data.repo.DownloadRepository
import com.lanvovia.iptv.data.repo.IptvRepository
import com.lanvovia.iptv.data.repo.SessionRepository
import com.lanvovia.iptv.data.repo.UserFacingErrors
import com.lanvovia.iptv.data.repo.playlistKeyFor
import com.lanvovia.iptv.data.security.CredentialCrypto
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.URL
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class PlaylistsViewModel
    @Inject
    constructor(
        @ApplicationContext private val appContext: Context,
        private val accountDao: AccountDao,
        private val session: SessionRepository,
        private val repo: IptvRepository,
        private val crypto: CredentialCrypto,
        private val db: AppDatabase,
        private val downloads: DownloadRepository,
    ) : ViewModel() {
        // Stays null until the DAO's first emission, so an empty list means no saved accounts
        // rather than not loaded yet.
        private val _accounts = MutableStateFlow<List<AccountEntity>?>(null)
        val accounts: StateFlow<List<AccountEntity>?> = _accounts

        init {
            viewModelScope.launch {
                // Each emission is handled in full before the next one. If the upserts cause the
                // list to emit again, the re-saved rows should then count as encrypted and be
                // skipped.
                accountDao.list().collect { rows ->
                    // Rows still stored in plain text get re-saved encrypted.
                    rows.filterNot(::isEncryptedAccount).forEach { account ->
                        accountDao.upsert(encryptAccount(decryptAccount(account)))
                    }
                    // Maps the rows as they were emitted, not re-read from the DAO, so the UI
                    // always receives decrypted server, username and password values.
                    _accounts.value = rows.map(::decryptAccount)
                }
            }
        }

        // Mirrors the active session as a (server, username) pair, or null when no session is
        // active. The collection runs for the lifetime of viewModelScope.
        val activeServerUser: StateFlow<Pair<String, String>?> =
            run {
                val flow = MutableStateFlow<Pair<String, String>?>(null)
                viewModelScope.launch {
                    session.account.collect { active ->
                        flow.value = active?.let { it.server to it.username }
                    }
                }
                flow
            }

        private val _form = MutableStateFlow(PlaylistFormState())
        val form: StateFlow<PlaylistFormState> = _form

        // A null argument keeps the current field value, so a field can be blanked with an empty
        // string but never set to null. Every call clears the previous error.
        fun update(
            mode: PlaylistInputMode? = null,
            label: String? = null,
            server: String? = null,
            user: String? = null,
            pass: String? = null,
            m3uUrl: String? = null,
            epgUrl: String? = null,
        ) {
            val value = _form.value
            _form.value =
                value.copy(
                    mode = mode ?: value.mode,
                    label = label ?: value.label,
                    server = server ?: value.server,
                    username = user ?: value.username,
                    password = pass ?: value.password,
                    m3uUrl = m3uUrl ?: value.m3uUrl,
                    epgUrl = epgUrl ?: value.epgUrl,
                    error = null,
                )
        }

        // Validation failures from toCredentials are reported at once and never start the
        // coroutine. onSuccess is called only after every step below has completed.
        fun add(onSuccess: () -> Unit) {
            val value = _form.value
            val credentials =
                runCatching { value.toCredentials() }.getOrElse { e ->
                    _form.value = value.copy(error = e.message ?: "Check playlist details")
                    return
                }
            _form.value =
                value.copy(saving = true, progress = 0f, status = "Checking server/login...", error = null)
            viewModelScope.launch {
                try {
                    setLoading(0.04f, "Checking server/login...")
                    val info = repo.authenticate(credentials.server, credentials.username, credentials.password)
                    // exp_date is read as seconds in a string and converted to milliseconds, for
                    // example "1700000000" becomes 1700000000000. A missing or non-numeric value
                    // gives null.
                    val expiresAt = info.exp_date?.toLongOrNull()?.times(1000)
                    setLoading(0.20f, "Loading live TV categories...")
                    // The category results are not kept. These calls only have to succeed, because
                    // any exception jumps to the catch and nothing is saved.
                    repo.liveCategories(credentials.server, credentials.username, credentials.password)
                    setLoading(0.45f, "Loading movies categories...")
                    repo.vodCategories(credentials.server, credentials.username, credentials.password)
                    setLoading(0.70f, "Loading series categories...")
                    repo.seriesCategories(credentials.server, credentials.username, credentials.password)
                    setLoading(0.86f, "Checking EPG source...")
                    // The EPG source is optional; a failed probe does not stop saving.
                    if (value.epgUrl.isNotBlank()) {
                        runCatching { probeOptionalEpg(value.epgUrl) }
                    }
                    setLoading(0.92f, "Saving playlist locally...")
                    // The account is stored only after authentication and all three category loads
                    // have succeeded. Its credentials are encrypted before the write.
                    accountDao.upsert(
                        encryptAccount(
                            AccountEntity(
                                label = credentials.label,
                                server = credentials.server,
                                username = credentials.username,
                                password = credentials.password,
                                last_used = System.currentTimeMillis(),
                                expires_at = expiresAt,
                                last_updated = System.currentTimeMillis(),
                            ),
                        ),
                    )
                    session.save(credentials.server, credentials.username, credentials.password)
                    setLoading(1f, "Preparing home screen...")
                    // Resetting to a fresh state clears saving, progress and the typed credentials
                    // before onSuccess runs.
                    _form.value = PlaylistFormState()
                    onSuccess()
                } catch (error: Exception) {
                    // Any failure drops the progress bar and shows the message from
                    // UserFacingErrors.auth, while keeping the fields the user typed.
                    _form.value =
                        _form.value.copy(
                            saving = false,
                            progress = 0f,
                            status = "",
                            error = UserFacingErrors.auth(error, appContext),
                        )
                }
            }
        }

        // Checks only that the EPG address can be reached. It uses 8-second connect and read
        // timeouts, reads at most 256 bytes and discards them, and runs on the IO dispatcher
        // because the calls block.
        private suspend fun probeOptionalEpg(rawUrl: String) {
            withContext(Dispatchers.IO) {
                val url = normalizeServer(rawUrl)
                val connection = URL(url).openConnection()
                connection.connectTimeout = 8_000
                connection.readTimeout = 8_000
                connection.getInputStream().use { input -> input.read(ByteArray(256)) }
            }
        }

        // Progress is clamped, so 1.2f is stored as 1f and -0.1f as 0f. Each call marks the form
        // as saving and clears the error.
        private fun setLoading(
            progress: Float,
            label: String,
        ) {
            _form.value =
                _form.value.copy(
                    saving = true,
                    progress = progress.coerceIn(0f, 1f),
                    status = label,
                    error = null,
                )
        }

        // Expects an account with decrypted fields, as exposed by accounts. The session receives
        // the plain values, while the row is re-encrypted with a fresh last_used before the
        // upsert.
        fun activate(
            account: AccountEntity,
            onDone: () -> Unit,
        ) {
            viewModelScope.launch {
                session.save(account.server, account.username, account.password)
                accountDao.upsert(encryptAccount(account.copy(last_used = System.currentTimeMillis())))
                onDone()
            }
        }

        fun delete(account: AccountEntity) {
            viewModelScope.launch {
                // The active session is read before the row is removed. It is cleared only when
                // both server and username match the deleted account.
                val currentlyActive = session.account.first()
                accountDao.remove(account.id)
                if (currentlyActive?.server == account.server && currentlyActive.username == account.username) {
                    session.clear()
                }
                // The key is built from the plain server and username, matching the key the other
                // tables use for this playlist.
                val playlistKey = playlistKeyFor(account.server, account.username)
                // Each table clear is wrapped on its own, so one failure does not skip the rest.
                // Failures are silently ignored.
                withContext(Dispatchers.IO) {
                    runCatching { db.favoriteDao().clearPlaylist(playlistKey) }
                    runCatching { db.historyDao().clearPlaylist(playlistKey) }
                    runCatching { db.searchIndexDao().clearPlaylist(playlistKey) }
                    runCatching { db.searchIndexDao().clearMeta(playlistKey) }
                    runCatching { db.searchIndexDao().clearPlaylistTokens(playlistKey) }
                    runCatching { db.epgCacheDao().clearPlaylist(playlistKey) }
                }
                // Downloaded files are removed last, and a failure here is also ignored.
                runCatching { downloads.deletePlaylistDownloads(playlistKey) }
            }
        }

        private fun encryptAccount(account: AccountEntity): AccountEntity =
            account.copy(
                server = crypto.encrypt(account.server),
                username = crypto.encrypt(account.username),
                password = crypto.encrypt(account.password),
            )

        private fun decryptAccount(account: AccountEntity): AccountEntity =
            account.copy(
                server = crypto.decrypt(account.server),
                username = crypto.decrypt(account.username),
                password = crypto.decrypt(account.password),
            )

        // A row counts as encrypted only when all three fields are, so a row with any plain-text
        // field is re-saved in init.
        private fun isEncryptedAccount(account: AccountEntity): Boolean =
            crypto.isEncrypted(account.server) &&
                crypto.isEncrypted(account.username) &&
                crypto.isEncrypted(account.password)
    }
