/*
 * Drives SaasLoginScreen under Robolectric against IptvProviderStub and SaasAccountStub, both
 * started on free local ports when the test object is built. Their setup runs in field
 * initialisers, ahead of every rule. Then the Compose rule launches MainActivity, and show() swaps
 * its content for the screen. Each test fills the two text fields, presses the login button and
 * checks the shown text, the rows of the activity's accountDao, the session account and how often
 * onLinked ran.
 */
package com.lanvovia.iptv.ui.saas

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.hilt.navigation.compose.hiltViewModel
import com.lanvovia.iptv.MainActivity
import com.lanvovia.iptv.SessionRule
import com.lanvovia.iptv.WithoutAppNav
import com.lanvovia.iptv.R
import com.lanvovia.iptv.data.db.AccountEntity
import com.lanvovia.iptv.data.security.CredentialCrypto
import com.lanvovia.iptv.ui.theme.LtTheme
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.IptvProviderStub
import stubs.SaasAccountStub

/** The SaaS login screen with its Hilt ViewModel, in the app's Hilt activity, against both stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SaasLoginScreenTest {
    /**
     * Port 0 lets the system choose a port, so the URLs are built from port() after start.
     */
    private val provider = IptvProviderStub.start(0, Path.of("stubs/data"))
    /**
     * The tests expect this URL back as the saved line's server and as the base of the update
     * link.
     */
    private val server = "http://127.0.0.1:${provider.port()}"
    private val saas = SaasAccountStub.start(0, Path.of("stubs/data"), server)
        .also { System.setProperty("saas.baseUrl", "http://127.0.0.1:${it.port()}") }

    // Declared after the stand-ins: the graph's SaaS client reads saas.baseUrl when it is built.
    @get:Rule(order = 0) val session = SessionRule()
    @get:Rule(order = 0) val withoutAppNav = WithoutAppNav()
    /**
     * Order 1 puts the Compose rule inside both order-0 rules, so they are set up before the
     * activity launches and finished after it closes.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Counts onLinked calls over the whole test, across every show(); each test ends at zero or
     * one.
     */
    private var linked = 0

    @After
    fun tearDown() {
        // JUnit runs @After inside the rules, so the servers close while the activity still
        // exists.
        saas.close()
        provider.close()
        // Without this, a later test in the same JVM would read the URL of a closed server.
        System.clearProperty("saas.baseUrl")
    }

    private fun text(id: Int) = rule.activity.getString(id)

    /** Each key gets its own ViewModel, as a fresh visit to the route does. */
    private fun show(key: String = "login") {
        rule.runOnUiThread {
            rule.activity.setContent {
                // hiltViewModel(key) hands back the ViewModel already stored under that key in the
                // activity, so repeating a key keeps the earlier state.
                LtTheme { SaasLoginScreen(onBack = {}, onLinked = { linked++ }, viewModel = hiltViewModel(key = key)) }
            }
        }
        // Lets the first composition finish so the fields exist before signIn looks for them.
        rule.waitForIdle()
    }

    private fun signIn(user: String, pass: String = "secret") {
        // Relies on tree order: the first editable field takes the user name, the second the
        // password. Replacement clears earlier input, so one form serves several attempts.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement(user)
        fields[1].performTextReplacement(pass)
        rule.onNodeWithText(text(R.string.saas_login_button)).performClick()
    }

    /**
     * Polls for up to ten seconds until any node shows the text, and fails with a timeout
     * otherwise.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun accounts() = runBlocking { rule.activity.accountDao.list().first() }

    @Test
    fun anActiveAccountSavesItsLineEncryptedSetsTheSessionAndLinks() {
        show()
        signIn("active")
        // The test runs on the main thread: idling lets the login coroutine resume there.
        rule.waitUntil(10_000) { rule.waitForIdle(); linked == 1 }
        val row = accounts().single()
        assertEquals("demo", row.label)
        // The stored server is not the plain URL; it and both credentials decrypt with
        // CredentialCrypto to the provider URL and demo/demo.
        assertNotEquals(server, row.server)
        val crypto = CredentialCrypto(rule.activity)
        assertEquals(listOf(server, "demo", "demo"), listOf(row.server, row.username, row.password).map(crypto::decrypt))
        assertEquals(4102444800000L, row.expires_at)
        val session = runBlocking { rule.activity.session.account.first() }
        // The session, by contrast, carries the line in plain text.
        assertEquals(listOf(server, "demo", "demo"), listOf(session?.server, session?.username, session?.password))
    }

    @Test
    fun theServicesAnnouncementIsShownBeforeTheScreenIsLeft() {
        show()
        signIn("announce")
        waitFor("New channels were added this week.")
        // Nothing links while the announcement is up, yet the account is already saved; only OK
        // leads to onLinked.
        assertEquals(0, linked)
        assertEquals("trial", accounts().single().label)
        rule.onNodeWithText(text(android.R.string.ok)).performClick()
        rule.waitForIdle()
        assertEquals(1, linked)
    }

    @Test
    fun refusalsShowTheirTextInlineAndSaveNothing() {
        show()
        rule.onNodeWithText(text(R.string.saas_login_button)).performClick()
        // The empty-fields check answers at once, without a wait.
        rule.onNodeWithText(text(R.string.saas_error_missing_fields)).assertExists()
        signIn("active", "wrong")
        waitFor(text(R.string.saas_error_bad_creds))
        signIn("expired")
        waitFor("Your subscription ended on 2024-01-31.")
        signIn("blocked")
        waitFor("This account has been blocked.")
        // The account is active but its IPTV line (old/old) has expired at the provider.
        signIn("lineold")
        waitFor(text(R.string.saas_error_iptv_unreachable))
        // Five refusals in a row leave the account table empty.
        assertEquals(emptyList<AccountEntity>(), accounts())
        assertEquals(0, linked)
    }

    @Test
    fun maintenanceForceUpdateAndAppDisabledCoverTheFormWithTheirPanel() {
        val panels = listOf(
            Triple("maintenance", R.string.saas_maintenance_title, "Back in 30 minutes."),
            Triple("force_update", R.string.saas_force_update_title, "Please install version 1.2.0."),
            Triple("app_disabled", R.string.saas_app_disabled_title, "Sign-in is switched off."),
        )
        for ((user, title, message) in panels) {
            show(user)
            signIn(user)
            waitFor(message)
            rule.onNodeWithText(text(title)).assertExists()
            rule.onNodeWithText(text(R.string.saas_login_button)).assertDoesNotExist()
        }
        // Same key as the loop's last pass, so the force-update panel is still shown without a new
        // sign-in.
        show("force_update")
        rule.onNodeWithText(text(R.string.saas_force_update_button)).performClick()
        // The update button starts an activity; Robolectric records its intent, whose data is the
        // provider URL plus /app.apk.
        assertEquals("$server/app.apk", shadowOf(rule.activity).nextStartedActivity.dataString)
        assertEquals(0, linked)
    }
}
