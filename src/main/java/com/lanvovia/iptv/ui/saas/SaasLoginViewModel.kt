package com.lanvovia.iptv.ui.saas

import android.content.Context
import android.provider.Settings
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.iptv.R
import com.lanvovia.iptv.data.db.AccountDao
import com.lanvovia.iptv.data.db.AccountEntity
import com.lanvovia.iptv.data.repo.IptvRepository
import com.lanvovia.iptv.data.repo.SessionRepository
import com.lanvovia.iptv.data.saas.SaasAuthRepository
import com.lanvovia.iptv.data.saas.SaasAuthResult
import com.lanvovia.iptv.data.security.CredentialCrypto
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Runs a login screen in two steps: a SaaS sign-in, then an IPTV check with the credentials that
 * sign-in returns. The UI reads only the read-only state flow, and every change goes through
 * _state by copying the current value.
 */
@HiltViewModel
class SaasLoginViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val saas: SaasAuthRepository,
    private val iptvRepo: IptvRepository,
    private val accountDao: AccountDao,
    private val session: SessionRepository,
    private val crypto: CredentialCrypto
) : ViewModel() {

    private val _state = MutableStateFlow(SaasLoginUiState())
    val state: StateFlow<SaasLoginUiState> = _state

    /**
     * Editing either field clears any earlier error, so a stale message never sits beside changed
     * input.
     */
    fun updateUsername(v: String) {
        _state.value = _state.value.copy(username = v, loginError = null)
    }

    fun updatePassword(v: String) {
        _state.value = _state.value.copy(password = v, loginError = null)
    }

    /**
     * Flips only the visibility flag and leaves the rest of the state untouched.
     */
    fun togglePasswordVisibility() {
        _state.value = _state.value.copy(passwordVisible = !_state.value.passwordVisible)
    }

    /** Submit the SaaS login. The two-step IPTV activation runs in the same call. */
    fun login(onSuccess: () -> Unit) {
        val current = _state.value
        val u = current.username.trim()
        val p = current.password
        // The username is trimmed but the password is not, so a username of only spaces counts as
        // missing, while spaces in a password are kept.
        if (u.isEmpty() || p.isEmpty()) {
            _state.value = current.copy(loginError = appContext.getString(R.string.saas_error_missing_fields))
            return
        }
        // Copies from the snapshot taken at the start, so the trimmed username is not written back
        // into the field.
        _state.value = current.copy(loading = true, loginError = null)

        viewModelScope.launch {
            // ANDROID_ID may come back null, so it goes through orEmpty, and take(64) cuts the
            // value to at most 64 characters.
            val androidId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
            val result = saas.login(
                username = u,
                password = p,
                deviceId = androidId.take(64),
                appVersion = "1.1.0-saas"
            )

            // Every failure branch clears loading. BadCreds and NetworkError use local strings.
            // Expired, Blocked and RateLimited show the backend's message. Maintenance,
            // ForceUpdate and AppDisabled set blockingState instead and leave loginError as null
            // from the step above.
            when (result) {
                is SaasAuthResult.Success -> activateAndPersist(result, onSuccess)
                SaasAuthResult.BadCreds -> _state.value = _state.value.copy(
                    loading = false,
                    loginError = appContext.getString(R.string.saas_error_bad_creds)
                )
                is SaasAuthResult.Expired -> _state.value = _state.value.copy(
                    loading = false,
                    loginError = result.message
                )
                is SaasAuthResult.Blocked -> _state.value = _state.value.copy(
                    loading = false,
                    loginError = result.message
                )
                is SaasAuthResult.RateLimited -> _state.value = _state.value.copy(
                    loading = false,
                    loginError = result.message
                )
                is SaasAuthResult.NetworkError -> _state.value = _state.value.copy(
                    loading = false,
                    loginError = appContext.getString(R.string.saas_error_network, result.message)
                )
                is SaasAuthResult.Maintenance -> {
                    _state.value = _state.value.copy(
                        loading = false,
                        blockingState = BlockingState.Maintenance(result.message)
                    )
                }
                is SaasAuthResult.ForceUpdate -> {
                    _state.value = _state.value.copy(
                        loading = false,
                        blockingState = BlockingState.ForceUpdate(result.message, result.downloadUrl)
                    )
                }
                is SaasAuthResult.AppDisabled -> {
                    _state.value = _state.value.copy(
                        loading = false,
                        blockingState = BlockingState.AppDisabled(result.message)
                    )
                }
            }
        }
    }

    /**
     * Step 2 of the SaaS flow: verifies the IPTV credentials, persists the
     * account encrypted in Room and saves the session.
     */
    private suspend fun activateAndPersist(ok: SaasAuthResult.Success, onSuccess: () -> Unit) {
        try {
            val info = iptvRepo.authenticate(ok.serverUrl, ok.iptvUser, ok.iptvPass)
            // exp_date is taken as seconds and turned into milliseconds. For example, "1000"
            // becomes 1000000. A null or non-numeric value gives a null expiry.
            val expMs = info.exp_date?.toLongOrNull()?.times(1000L)

            val entity = AccountEntity(
                label = ok.iptvUser,
                server = ok.serverUrl,
                username = ok.iptvUser,
                password = ok.iptvPass,
                last_used = System.currentTimeMillis(),
                expires_at = expMs,
                last_updated = System.currentTimeMillis()
            )
            // Only server, username and password go through crypto.encrypt. The label, timestamps
            // and expiry are stored as given.
            val enc = entity.copy(
                server = crypto.encrypt(entity.server),
                username = crypto.encrypt(entity.username),
                password = crypto.encrypt(entity.password)
            )
            accountDao.upsert(enc)
            // The session is saved with the plain values from the SaaS result, not the encrypted
            // copies.
            session.save(ok.serverUrl, ok.iptvUser, ok.iptvPass)

            // Show the SaaS announcement if the backend attached a non-blank one.
            val announcement = ok.appConfig?.announcement?.takeIf { it.isNotBlank() }

            // Replaces the whole state with defaults, so username, password and loading are
            // cleared and only the announcement survives. With an announcement, onSuccess waits
            // until the user has dismissed it.
            _state.value = SaasLoginUiState(announcement = announcement)
            // If there is no announcement, navigation happens right away. Otherwise the callback
            // is parked for dismissAnnouncement.
            if (announcement == null) onSuccess() else afterAnnouncement = onSuccess
        } catch (e: Exception) {
            // Any exception from authentication, encryption, the DAO or the session save ends up
            // here. Loading is cleared, so the user can submit again.
            _state.value = _state.value.copy(
                loading = false,
                loginError = appContext.getString(R.string.saas_error_iptv_unreachable)
            )
        }
    }

    /**
     * Holds at most one pending onSuccess, waiting from a successful login until the announcement
     * is dismissed. A later successful login with an announcement replaces it.
     */
    private var afterAnnouncement: (() -> Unit)? = null

    fun dismissAnnouncement() {
        _state.value = _state.value.copy(announcement = null)
        // The field is cleared before the callback runs, so a second dismiss does nothing. If no
        // callback is pending, only the announcement is hidden.
        afterAnnouncement?.also { afterAnnouncement = null }?.invoke()
    }
}
