/*
 * Fetches the season, trend and live lists from the app's HTTP server, and posts export files to
 * that server to be mailed. Every list call goes through get, which runs on the IO dispatcher,
 * requires status 200 and parses the body as a JSON array of objects. Each public method then maps
 * those objects field by field into its data class, so a missing or mistyped field throws instead
 * of giving a default. The base address is read again on every request.
 */
package com.welbelix.nhlshots

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The app's server. Its address is the "nhlshots.api" system property, localhost by default. */
object Api {
    private val base get() = System.getProperty("nhlshots.api", "http://localhost:8080")

    private suspend fun get(path: String): List<JSONObject> = withContext(Dispatchers.IO) {
        val c = URL(base + path).openConnection() as HttpURLConnection
        try {
            // Any other status throws IllegalStateException carrying the code, and load in the app
            // turns that into a failed result.
            check(c.responseCode == 200) { "server answered ${c.responseCode}" }
            val a = JSONArray(c.inputStream.reader().readText())
            (0 until a.length()).map { a.getJSONObject(it) }
        } finally { c.disconnect() }
    }

    /** Season shot lines of every skater. */
    suspend fun season(): List<PlayerLine> = get("/season").map {
        PlayerLine(it.getLong("id"), it.getString("name"), it.getString("pos"), it.getString("team"),
            it.getInt("gp"), it.getInt("total"), it.getDouble("avg"), it.getInt("best"))
    }

    suspend fun trends(w: Win): List<TrendLine> = get("/trends?win=${w.key}").map {
        TrendLine(it.getLong("id"), it.getString("name"), it.getString("pos"), it.getString("team"),
            it.getInt("winGp"), it.getDouble("winAvg"), it.getInt("seasonGp"), it.getDouble("seasonAvg"),
            it.getDouble("diff"))
    }

    suspend fun live(): List<LiveGame> = get("/live").map { g ->
        val ps = g.getJSONArray("players")
        LiveGame(g.getLong("id"), g.getString("away"), g.getString("home"), g.getString("state"),
            (0 until ps.length()).map { ps.getJSONObject(it) }.map {
                LivePlayer(it.getLong("id"), it.getString("name"), it.getString("team"), it.getInt("shots"))
            })
    }

    /** Mails the file through the server: null on success, else the server's error text. */
    fun email(to: String, subject: String, fileName: String, mime: String, bytes: ByteArray): String? {
        // Only the values are URL-encoded; the file itself goes as the raw POST body. Unlike the
        // list calls, this one blocks and does not switch threads, so it runs on whatever thread
        // calls it.
        val q = listOf("to" to to, "subject" to subject, "name" to fileName, "mime" to mime)
            .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
        val c = URL("$base/email?$q").openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            c.outputStream.use { it.write(bytes) }
            return if (c.responseCode == 200) null else c.errorStream.reader().readText()
        } finally { c.disconnect() }
    }
}
