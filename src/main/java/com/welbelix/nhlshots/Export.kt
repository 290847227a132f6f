/*
 * Turns one ExportTable into the bytes of a file. fileName builds a file name from the title.
 * build chooses between csv, which quotes fields only where needed and ends every row, the last
 * included, with CRLF, and ods, which writes one sheet into content.xml and zips it with a
 * manifest. Both writers treat the header as simply the first row.
 */
package com.welbelix.nhlshots

import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** What a tab shows, for export: the header row is kept apart so rows counts data rows only. */
class ExportTable(val title: String, val header: List<String>, val rows: List<List<String>>)

/** Writes an ExportTable as CSV (RFC 4180) or as an OpenDocument spreadsheet. */
object Export {
    private const val ODS = "application/vnd.oasis.opendocument.spreadsheet"
    /**
     * This is a whole-cell match: "4.75" and "-3" count as numbers, while "1e3", "+2" or ".5" stay
     * text.
     */
    private val number = Regex("""-?\d+(\.\d+)?""")

    /**
     * Each run of characters outside A–Z, a–z and 0–9 becomes one underscore, and underscores at
     * the ends are trimmed, so "Shots ALL by Avg" gives "Shots_ALL_by_Avg.ods". A title with no
     * letters or digits falls back to "export".
     */
    fun fileName(t: ExportTable, ods: Boolean): String =
        t.title.replace(Regex("[^A-Za-z0-9]+"), "_").trim('_').ifEmpty { "export" } + if (ods) ".ods" else ".csv"

    /** The file's bytes and its mime type. */
    fun build(t: ExportTable, ods: Boolean): Pair<ByteArray, String> =
        if (ods) ods(t) to ODS else csv(t).toByteArray() to "text/csv"

    private fun csv(t: ExportTable): String = (listOf(t.header) + t.rows).joinToString("") { row ->
        row.joinToString(",") { if (it.any { c -> c in ",\"\r\n" }) "\"" + it.replace("\"", "\"\"") + "\"" else it } + "\r\n"
    }

    /**
     * The & must be replaced first, or the & inside the entities added after it would be escaped
     * again.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun ods(t: ExportTable): ByteArray {
        val rows = (listOf(t.header) + t.rows).joinToString("") { row ->
            "<table:table-row>" + row.joinToString("") {
                // For a number, this string closes the type attribute and appends office:value,
                // giving office:value-type="float" office:value="4.75". The regex ensures the raw
                // value needs no escaping.
                val type = if (number.matches(it)) "float\" office:value=\"$it" else "string"
                "<table:table-cell office:value-type=\"$type\"><text:p>${esc(it)}</text:p></table:table-cell>"
            } + "</table:table-row>"
        }
        val content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-content" +
            " xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\"" +
            " xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\"" +
            " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" office:version=\"1.2\">" +
            "<office:body><office:spreadsheet><table:table table:name=\"${esc(t.title)}\">$rows" +
            "</table:table></office:spreadsheet></office:body></office:document-content>"
        val manifest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><manifest:manifest" +
            " xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\" manifest:version=\"1.2\">" +
            "<manifest:file-entry manifest:full-path=\"/\" manifest:version=\"1.2\" manifest:media-type=\"$ODS\"/>" +
            "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/>" +
            "</manifest:manifest>"
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            // the mimetype entry comes first and uncompressed, as OpenDocument requires
            val mt = ODS.toByteArray()
            z.putNextEntry(ZipEntry("mimetype").apply {
                // A STORED entry needs its size and CRC set before putNextEntry, or
                // ZipOutputStream throws.
                method = ZipEntry.STORED; size = mt.size.toLong(); crc = CRC32().apply { update(mt) }.value
            })
            z.write(mt)
            for ((name, text) in listOf("META-INF/manifest.xml" to manifest, "content.xml" to content)) {
                z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray())
            }
        }
        // The bytes are read only after use has closed the zip, because closing is what writes the
        // central directory.
        return out.toByteArray()
    }
}
