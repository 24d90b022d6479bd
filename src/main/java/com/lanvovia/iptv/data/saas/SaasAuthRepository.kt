/*
 * Sends the login request through SaasApi and reduces the HTTP outcome to one SaasAuthResult. A
 * thrown call becomes NetworkError at once. Otherwise the body comes from a successful response,
 * or is parsed from the error body with the adapter built at construction. A missing or unreadable
 * body also yields NetworkError, carrying the HTTP code. A present body is then routed by its
 * status string.
 */
package com.lanvovia.iptv.data.saas

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Calls the SaaS API and returns a simple sealed result the ViewModel can
 * pattern-match on. Exceptions are not propagated; network failures come
 * back as [SaasAuthResult.NetworkError].
 */
@Singleton
class SaasAuthRepository @Inject constructor(
    private val api: SaasApi,
    moshi: Moshi,
) {
    /**
     * Retrofit hands error bodies back as raw text, so this adapter parses non-2xx responses into
     * the same type as successful ones.
     */
    private val responseAdapter: JsonAdapter<SaasLoginResponse> =
        moshi.adapter(SaasLoginResponse::class.java)

    suspend fun login(
        username: String,
        password: String,
        deviceId: String,
        appVersion: String,
    ): SaasAuthResult {
        val resp = try {
            api.login(SaasLoginRequest(username, password, deviceId, appVersion))
        } catch (e: Exception) {
            // Falls back to a fixed message when the exception carries none.
            return SaasAuthResult.NetworkError(
                e.message ?: "Network error. Check your connection and try again."
            )
        }

        // Any read or parse failure becomes null here, so an HTML error page ends in the no-body
        // branch instead of throwing.
        val body: SaasLoginResponse? = try {
            if (resp.isSuccessful) {
                resp.body()
            } else {
                // Error responses may still carry a JSON body, so parse it.
                resp.errorBody()?.string()?.takeIf { it.isNotBlank() }
                    ?.let { responseAdapter.fromJson(it) }
            }
        } catch (_: Throwable) {
            null
        }

        // Reached for a blank or unparseable error body, and for a successful response whose body
        // is null, such as HTTP 204.
        if (body == null) {
            return SaasAuthResult.NetworkError(
                "Login service returned no body (HTTP ${resp.code()})."
            )
        }

        // 'active' and 'ok' both mean success, and any unlisted status is treated like
        // 'bad_creds'. For 'force_update', the download URL is taken from the top-level field,
        // then from appConfig, then an empty string.
        return when (body.status) {
            "active", "ok" -> {
                val iptv = body.iptv
                // All three IPTV fields must be non-blank, so a whitespace-only password still
                // counts as missing.
                if (iptv == null || iptv.serverUrl.isBlank() || iptv.username.isBlank() || iptv.password.isBlank()) {
                    SaasAuthResult.NetworkError("Login succeeded but IPTV credentials were missing.")
                } else {
                    SaasAuthResult.Success(
                        serverUrl = iptv.serverUrl,
                        iptvUser = iptv.username,
                        iptvPass = iptv.password,
                        expiresAt = body.expiresAt,
                        appConfig = body.appConfig,
                    )
                }
            }
            "blocked" -> SaasAuthResult.Blocked(
                body.message ?: "Your account is blocked. Contact support.",
            )
            "expired" -> SaasAuthResult.Expired(
                body.message ?: "Your subscription has expired.",
            )
            "force_update" -> SaasAuthResult.ForceUpdate(
                message = body.message ?: "Please update the app to continue.",
                downloadUrl = body.downloadUrl ?: body.appConfig?.downloadUrl ?: "",
            )
            "maintenance" -> SaasAuthResult.Maintenance(
                body.message ?: "The app is under maintenance.",
            )
            "app_disabled" -> SaasAuthResult.AppDisabled(
                body.message ?: "Login is currently disabled.",
            )
            "rate_limited" -> SaasAuthResult.RateLimited(
                body.message ?: "Too many attempts. Try again later.",
            )
            "bad_creds" -> SaasAuthResult.BadCreds
            else -> SaasAuthResult.BadCreds
        }
    }
}
