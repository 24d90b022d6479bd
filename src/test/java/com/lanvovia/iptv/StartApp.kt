/*
 * Starts both stub servers, launches MainActivity against them, prints the texts of the first
 * screen and saves a screenshot. It is meant to be run on its own.
 */
package com.lanvovia.iptv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.nio.file.Path
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.IptvProviderStub
import stubs.SaasAccountStub

/**
 * The start command (README): MainActivity under Robolectric with both stand-ins running. Prints the
 * texts of the first screen and keeps a screenshot in target/first-screen.png.
 * `mvn -B test -Dtest=StartApp` (not part of the test run: the name matches no test pattern).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // Port 0 lets the system choose free ports; the account stub is given the provider's
        // address.
        val provider = IptvProviderStub.start(0, Path.of("stubs/data"))
        val saas = SaasAccountStub.start(0, Path.of("stubs/data"), "http://127.0.0.1:${provider.port()}")
        // Set before launch, so the property is already in place when the app starts.
        System.setProperty("saas.baseUrl", "http://127.0.0.1:${saas.port()}")
        println("IPTV provider stand-in: http://127.0.0.1:${provider.port()}  SaaS stand-in: http://127.0.0.1:${saas.port()}/")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val end = System.currentTimeMillis() + 20_000
            // Polls until any node shows text or 20 s have passed. Unlike waitForText, a timeout
            // does not fail; the run goes on with whatever is shown.
            while (scenario.screenNodes().none { it.texts().isNotEmpty() } && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(20)
            }
            // One more second of looper time lets the first screen settle before it is read and
            // drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            println("First screen shows:")
            scenario.screenNodes().flatMap { it.texts() }.forEach { println("  $it") }
            // A failed screenshot is printed instead of thrown, so the text listing still stands.
            // A zero-sized view, for example, makes createBitmap throw.
            scenario.onActivity { activity ->
                runCatching {
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    val png = File("target/first-screen.png")
                    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Screenshot: ${png.absolutePath}")
                }.onFailure { println("No screenshot: $it") }
            }
        }
        // The stubs are closed only after the scenario has closed.
        saas.close()
        provider.close()
    }
}
