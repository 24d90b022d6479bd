/*
 * Points SaasNetworkModule at the SaaS account stub through the saas.baseUrl system property,
 * builds Moshi, OkHttp, Retrofit and the API with the module's own providers, and wraps them in
 * SaasAuthRepository. It then logs in as a series of usernames, each set up in the stub to return
 * a different account status, and checks the SaasAuthResult each one maps to. The property is set
 * before the providers run and cleared in tearDown, so it does not carry over into other tests in
 * the same JVM.
 */
package com.lanvovia.iptv.data.saas

import com.lanvovia.iptv.di.SaasNetworkModule
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SaasAccountStub

/** SaasAuthRepository, built from SaasNetworkModule as the app builds it, against the SaaS stand-in. */
@RunWith(RobolectricTestRunner::class)
class SaasAuthRepositoryTest {
    /**
     * Given to the stub, which returns it as the line's server on success and uses it as the base
     * of the update link. The test only compares it.
     */
    private val provider = "http://127.0.0.1:9"
    private val saas = SaasAccountStub.start(0, Path.of("stubs/data"), provider)

    @After
    fun tearDown() {
        saas.close()
        System.clearProperty("saas.baseUrl")
    }

    @Test
    fun eachAccountStatusGivesItsResult() = runBlocking {
        System.setProperty("saas.baseUrl", "http://127.0.0.1:${saas.port()}")
        val moshi = SaasNetworkModule.provideSaasMoshi()
        val api = SaasNetworkModule.provideSaasApi(
            SaasNetworkModule.provideSaasRetrofit(moshi, SaasNetworkModule.provideSaasOkHttp()),
        )
        val repo = SaasAuthRepository(api, moshi)
        // Every login uses the same device id and app version, so only the username and password
        // vary.
        suspend fun login(user: String, pass: String = "secret") = repo.login(user, pass, "device-1", "1.1.0-saas")

        // The cast throws ClassCastException, failing the test, if the result is anything other
        // than Success.
        val active = login("active") as SaasAuthResult.Success
        assertEquals(Triple(provider, "demo", "demo"), Triple(active.serverUrl, active.iptvUser, active.iptvPass))
        assertEquals("2099-12-31 23:59:59", active.expiresAt)
        val ok = login("announce") as SaasAuthResult.Success
        assertEquals("trial", ok.iptvUser)
        assertEquals("New channels were added this week.", ok.appConfig?.announcement)

        // The results are compared by value, messages included.
        assertEquals(SaasAuthResult.BadCreds, login("active", "wrong"))
        assertEquals(SaasAuthResult.Expired("Your subscription ended on 2024-01-31."), login("expired"))
        assertEquals(SaasAuthResult.Blocked("This account has been blocked."), login("blocked"))
        assertEquals(SaasAuthResult.Maintenance("Back in 30 minutes."), login("maintenance"))
        assertEquals(SaasAuthResult.ForceUpdate("Please install version 1.2.0.", "$provider/app.apk"), login("force_update"))
        assertEquals(SaasAuthResult.AppDisabled("Sign-in is switched off."), login("app_disabled"))
        assertEquals(SaasAuthResult.RateLimited("Too many attempts. Wait a minute."), login("rate_limited"))
        // A successful login whose reply lacks IPTV credentials maps to NetworkError with this
        // message.
        assertEquals(SaasAuthResult.NetworkError("Login succeeded but IPTV credentials were missing."), login("noline"))
    }
}
