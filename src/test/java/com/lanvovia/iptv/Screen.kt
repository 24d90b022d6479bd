/*
 * Test helpers that read and drive MainActivity's Compose UI on Robolectric. Semantics trees are
 * collected from every Compose root in the window, texts are read per node, and waitForText polls
 * for one of them to appear. A rule blanks MainActivity's content right after creation.
 */
package com.lanvovia.iptv

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Reads a running activity's Compose screen from its semantics. The activity runs on Robolectric's
 * main looper as on a device (a compose test rule would run its effects off the main thread).
 */
fun ActivityScenario<MainActivity>.screenNodes(): List<SemanticsNode> {
    val found = mutableListOf<SemanticsNode>()
    // One overload walks a semantics tree depth first; the other walks the view tree, and because
    // a Compose root can also be a ViewGroup, nested roots are searched too.
    fun walk(n: SemanticsNode) { found += n; n.children.forEach(::walk) }
    fun walk(v: View) {
        if (v is ViewRootForTest) walk(v.semanticsOwner.rootSemanticsNode)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    onActivity { walk(it.window.decorView) }
    return found
}

fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

fun ActivityScenario<MainActivity>.waitForText(text: String) {
    // 20 s deadline. Each round idles the main looper for 50 ms of fake time, so effects and
    // recompositions run, then sleeps 20 ms of real time so work on other threads can finish.
    val end = System.currentTimeMillis() + 20_000
    while (screenNodes().none { text in it.texts() }) {
        // On timeout, the failure message lists every text currently shown.
        check(System.currentTimeMillis() < end) { "\"$text\" not shown; shown: ${screenNodes().flatMap { it.texts() }}" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/**
 * MainActivity starts with blank content in place of AppNav, for tests that set their own content.
 * A compose rule resumes effects on whichever thread a suspend call finished, so AppNav's startup
 * routing, if composed, could navigate off the main thread before the test's content replaced it.
 */
class WithoutAppNav : ExternalResource() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val blank = object : Application.ActivityLifecycleCallbacks {
        // Runs after MainActivity's own onCreate, so this empty setContent replaces whatever
        // content onCreate set.
        override fun onActivityPostCreated(activity: Activity, state: Bundle?) {
            (activity as? MainActivity)?.setContent {}
        }
        override fun onActivityCreated(activity: Activity, state: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /**
     * Removed in after(), so later tests in the same process get AppNav again.
     */
    override fun before() = app.registerActivityLifecycleCallbacks(blank)

    override fun after() = app.unregisterActivityLifecycleCallbacks(blank)
}
