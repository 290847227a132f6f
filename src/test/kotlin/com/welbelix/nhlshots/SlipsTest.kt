/*
 * Tests the Slips screen through MainActivityTest's rule, with pick statuses worked out from the
 * test server's data. One test seeds a slip with Store.save, checks the statuses, fixes the
 * unmatched pick through the player picker and checks that the fix outlives a recreated activity.
 * The other renders text into a PNG and feeds its uri to the import picker's result.
 */
package com.welbelix.nhlshots

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Slips: import from a screenshot, live status, fixing a pick's player, keeping slips. */
class SlipsTest : MainActivityTest() {
    @Test
    fun statusFixAndRestart() {
        val edmCgy = arrayOf("Edmonton Oilers", "Calgary Flames")
        // The last pick is the one that shows NO MATCH. It shares the first pick's matchup, which
        // later narrows the picker.
        Store.save(rule.activity, listOf(Slip(1, "Tonight", listOf(
            Pick("Connor McDavid", 3, edmCgy[0], edmCgy[1]),
            Pick("Auston Matthews", 3, "Toronto Maple Leafs", "Montreal Canadiens"),
            Pick("Elias Pettersson", 2, "Vancouver Canucks", "Boston Bruins"),
            Pick("Nazim Kadry", 2, edmCgy[0], edmCgy[1]),
        ))))
        rule.onNodeWithText("Slips").performClick()
        rule.onNodeWithText("Tonight · 4 picks").performClick()
        // Statuses appear only once the server call answers, so the test waits for one and then
        // asserts the rest directly.
        rule.waitForText("HIT")
        listOf("LIVE", "PENDING", "NO MATCH").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Nazim Kadry").performClick()
        // the pick's matchup narrows the picker to that game
        rule.onNodeWithText("Auston Matthews (TOR)").assertDoesNotExist()
        rule.onNodeWithText("Nazem Kadri (CGY)").performClick()
        rule.onNodeWithText("MISSED").assertExists()
        rule.onNodeWithText("NO MATCH").assertDoesNotExist()

        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Tonight · 4 picks").performClick()
        rule.waitForText("MISSED")
        // Kadri's line of 2 against 1 shot leaves him one short, hence MISSED.
        rule.onNodeWithText("2+ · 1 shots").assertExists()
    }

    @Test
    fun importScreenshot() {
        rule.onNodeWithText("Slips").performClick()
        // The image has three shot lines in three forms, with a matchup line between them: 3+
        // inline, 2+ on the line after the name, and Over 1.5.
        pickImage(screenshot("4 Leg Parlay", "Connor McDavid 3+ Shots on Goal",
            "Edmonton Oilers @ Calgary Flames 7:00 PM ET -115", "Leon Draisaitl", "To Record 2+ Shots on Goal",
            "Nazem Kadri Over 1.5 Shots on Goal"))
        rule.waitForText("Slip 1", 60_000)
        // The header names 4 legs but only three shot lines exist, hence 3 of 4.
        assertEquals("Found 3 of 4 legs", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Connor McDavid").assertExists()
        rule.onNodeWithText("Leon Draisaitl").assertExists()
        rule.onNodeWithText("Nazem Kadri").assertExists()
        // 3+ gives 3, 2+ gives 2 and Over 1.5 gives 2; single() also shows that only one slip was
        // stored.
        assertEquals(listOf(3, 2, 2), Store.load(rule.activity).single().picks.map { it.line })

        pickImage(screenshot("Parlay builder"))
        rule.waitForToast("No shot picks found on this slip", 60_000)
        rule.onNodeWithText("Slip 2").assertDoesNotExist()
    }

    /** Answers the Import button's picker with [uri]. */
    private fun pickImage(uri: Uri) {
        rule.onNodeWithText("Import slip").performClick()
        val sa = shadowOf(rule.activity)
        // Robolectric records the started intent rather than opening a picker, and receiveResult
        // answers it as a chosen image would.
        val req = sa.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
        assertEquals("image/*", req.intent.type)
        sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Black 40 px text on white, one line each, opened through the app's FileProvider. */
    private fun screenshot(vararg lines: String): Uri {
        // The height is 90 px per line plus 100: six lines give 640 px, with baselines at 90
        // through 540.
        val img = BufferedImage(1080, 100 + 90 * lines.size, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply {
            color = java.awt.Color.WHITE
            fillRect(0, 0, img.width, img.height)
            color = java.awt.Color.BLACK
            font = Font(Font.SANS_SERIF, Font.PLAIN, 40)
            lines.forEachIndexed { i, l -> drawString(l, 40, 90 + 90 * i) }
        }
        // The file is named by line count, so the six-line and one-line images of importScreenshot
        // go to different files.
        val f = File(rule.activity.cacheDir, "exports/shot${lines.size}.png").apply { parentFile!!.mkdirs() }
        ImageIO.write(img, "png", f)
        return FileProvider.getUriForFile(rule.activity, "com.welbelix.nhlshots.files", f)
    }
}
