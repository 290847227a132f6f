/*
 * Opens the Export dialog on the Shots tab and checks both ways of delivering the file. For
 * sharing, the chooser intent that Robolectric records is unpacked and the shared file is read
 * back through its content Uri. For email, the file goes to TestServer and lands in its outbox.
 * The CSV is checked cell by cell, and the ODS must hold the very same cells.
 */
package com.welbelix.nhlshots

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Export from the Shots tab: shared as CSV and ODS, or emailed through the stand-in server. */
class ExportTest : MainActivityTest() {
    private fun openExport() {
        rule.waitForText("Connor McDavid")
        // useUnmergedTree reaches the label text inside the button, which the merged tree folds
        // into the button node.
        rule.onNodeWithText("Export", useUnmergedTree = true).performClick()
    }

    /** Shares in [format] and reads the chooser's file back through its content Uri. */
    private fun share(format: String): ByteArray {
        rule.onNodeWithText(format).performClick()
        rule.onNodeWithText("Share…").performClick()
        val chooser = shadowOf(rule.activity.application).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_CHOOSER to Intent.ACTION_SEND, chooser.action to send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        return rule.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    @Test
    fun sharesCsvAndOds() {
        openExport()
        // The dialog reports seven rows, so the CSV below has eight lines: the header plus one
        // line per player.
        rule.onNodeWithText("Shots ALL by Shots\n7 rows, exactly as shown on screen").assertExists()
        // Splitting on commas works only because no cell here needed quoting.
        val csv = share("CSV").decodeToString().split("\r\n").filter { it.isNotEmpty() }.map { it.split(",") }
        assertEquals(listOf("Rank", "Player", "Team", "Pos", "GP", "Shots", "Avg", "Best"), csv[0])
        // Avg is 19 shots over 4 games, 4.75, printed with two decimals.
        assertEquals(listOf("1", "Connor McDavid", "EDM", "C", "4", "19", "4.75", "6"), csv[1])
        assertEquals(8, csv.size)

        val zip = ZipInputStream(share("ODS").inputStream())
        val first = zip.nextEntry!!
        assertEquals("mimetype" to ZipEntry.STORED, first.name to first.method)
        assertEquals("application/vnd.oasis.opendocument.spreadsheet", zip.readBytes().decodeToString())
        // Skips the manifest to reach content.xml; if that entry were missing, the loop would end
        // with a NullPointerException.
        while (zip.nextEntry!!.name != "content.xml") continue
        val content = zip.readBytes().decodeToString()
        val rows = Regex("<table:table-row>(.*?)</table:table-row>").findAll(content)
            .map { r -> Regex("<text:p>(.*?)</text:p>").findAll(r.value).map { it.groupValues[1] }.toList() }
        // The ODS holds the same cells in the same order as the CSV, header row included.
        assertEquals(csv, rows.toList())
        assertTrue(content.contains("office:value-type=\"float\" office:value=\"4.75\""))
    }

    @Test
    fun emailsThroughServer() {
        openExport()
        rule.onNodeWithText("Email address").performTextReplacement("coach@example.com")
        rule.onNodeWithText("Send email").performClick()
        rule.waitForToast("Sent to coach@example.com")
        // The newest file in the outbox is the mail just sent.
        val mail = TestServer.outbox.toFile().listFiles()!!.maxBy { it.lastModified() }.readText()
        assertTrue(mail, mail.startsWith("To: coach@example.com\r\nSubject: Shots ALL by Shots\r\n"))

        // the address is remembered; the server refuses one without a domain
        rule.onNodeWithText("Export", useUnmergedTree = true).performClick()
        // The field now holds the remembered address, so it is found by that text.
        rule.onNodeWithText("coach@example.com").performTextReplacement("coach@nowhere")
        rule.onNodeWithText("Send email").performClick()
        rule.waitForToast("Email failed: invalid recipient: coach@nowhere")
    }
}
