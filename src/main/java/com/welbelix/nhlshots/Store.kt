/*
 * Saves and restores the slip list as one JSON array string in private shared preferences under
 * key "data"; load reads back what save writes. Each save replaces the whole stored list, and load
 * returns an empty list when nothing has been saved yet.
 */
package com.welbelix.nhlshots

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object Store {
    private fun prefs(c: Context) = c.getSharedPreferences("slips", Context.MODE_PRIVATE)

    fun load(c: Context): List<Slip> {
        val arr = JSONArray(prefs(c).getString("data", "[]"))
        val out = mutableListOf<Slip>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i); val pa = o.getJSONArray("picks")
            val picks = (0 until pa.length()).map { j ->
                val p = pa.getJSONObject(j)
                // Missing teams are stored as empty strings and read back as null, and pid is read
                // only when save wrote one.
                Pick(p.getString("name"), p.getInt("line"),
                    p.optString("away").ifEmpty { null }, p.optString("home").ifEmpty { null },
                    if (p.has("pid")) p.getLong("pid") else null)
            }
            out += Slip(o.getLong(""), o.getString("label"), picks)
        }
        return out
    }

    fun save(c: Context, slips: List<Slip>) {
        val arr = JSONArray()
        slips.forEach { s ->
            arr.put(JSONObject().put("", s.id).put("label", s.label).put("picks",
                JSONArray().apply {
                    s.picks.forEach { p ->
                        put(JSONObject().put("name", p.name).put("line", p.line)
                            .put("away", p.away ?: "").put("home", p.home ?: "")
                            .apply { p.playerId?.let { put("pid", it) } })
                    }
                }))
        }
        // apply writes to disk in the background, but the in-memory prefs update at once, so a
        // load right after sees the new list.
        prefs(c).edit().putString("data", arr.toString()).apply()
    }
}
