/*
 * Shared setup for MainActivity tests. Constructing a test starts TestServer, which serves the CSV
 * games on a free local port, points the nhlshots.api property at it, registers DialogLayout and
 * clears FileProvider's cached roots, all before the Compose rule launches the activity.
 * DialogLayout then lays out open dialogs at every idle check, and the extension functions poll
 * the rule for texts and toasts or compare node positions.
 */
package com.welbelix.nhlshots

import ApiServer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.core.content.FileProvider
import androidx.core.view.children
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * MainActivity against the stand-in server, its effects on the main thread as in the app
 * (the test's own dispatcher would resume them off it).
 */
@RunWith(RobolectricTestRunner::class)
abstract class MainActivityTest {
    /**
     * This runs before rule is initialized, because Kotlin runs initializers in declaration order,
     * so the server and the property exist before the activity starts.
     */
    init { TestServer.start() }

    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
}

/** The stand-in server, started once per sandbox; Api is pointed at it. */
object TestServer {
    val outbox: Path = Files.createTempDirectory("outbox")
    /**
     * The server is lazy, so repeated start calls reuse one server per TestServer object; port 0
     * lets the system pick a free port.
     */
    private val server by lazy { ApiServer(0, Path.of("stubs/server/games.csv"), outbox) }

    fun start() {
        // each Robolectric sandbox has its own TestServer: point Api at this one
        System.setProperty("nhlshots.api", "http://127.0.0.1:${server.port()}")
        IdlingRegistry.getInstance().register(DialogLayout)
        // FileProvider caches its roots statically, across Robolectric's applications
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }
}

/**
 * Robolectric never draws a dialog's window, and Compose lays out a change that keeps the window's size
 * when it draws: lay out the shown dialogs whenever the test waits for idle, as a phone's next frame would.
 */
@OptIn(ExperimentalComposeUiApi::class)
object DialogLayout : IdlingResource {
    override fun getName() = "DialogLayout"
    /**
     * The callback is ignored: isIdleNow always answers true, so there is never a transition to
     * report.
     */
    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
    override fun isIdleNow(): Boolean {
        // Stops at the first ViewRootForTest on each branch and lays it out only when a measure or
        // layout is pending.
        fun layOut(v: View) {
            if (v is ViewRootForTest) { if (v.hasPendingMeasureOrLayout) v.measureAndLayoutForTest() }
            else if (v is ViewGroup) v.children.forEach(::layOut)
        }
        ShadowDialog.getShownDialogs().forEach { d -> d.window?.decorView?.let(::layOut) }
        return true
    }
}

/**
 * Polls until at least one node has the text. Unlike onNodeWithText it accepts several matches,
 * and waitUntil fails once ms have passed.
 */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, ms: Long = 10_000) =
    waitUntil(ms) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Waits for [text] in a toast; OCR's Task and the app's coroutines answer on the main looper. */
fun AndroidComposeTestRule<*, *>.waitForToast(text: String, ms: Long = 10_000) = waitUntil(ms) {
    // Runs what is queued on the main looper on each poll, since the toast is posted there.
    shadowOf(Looper.getMainLooper()).idle()
    // Only the latest toast counts, so an earlier matching toast followed by another one fails the
    // wait.
    ShadowToast.getTextOfLatestToast() == text
}

/** Asserts that the texts are laid out top to bottom in this order. */
fun AndroidComposeTestRule<*, *>.assertOrder(vararg texts: String) {
    val tops = texts.map { onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
    // Equal tops pass, since sorting keeps ties.
    check(tops == tops.sorted()) { "expected ${texts.toList()} top to bottom, tops $tops" }
}
