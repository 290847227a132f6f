/*
 * Turns a bet slip's text lines into picks, each a player name and a shots threshold tagged with
 * the away and home teams of the last game line seen. Lines are read in order, and the loop
 * carries the previous line, the last name-like line and the last over number, so one line can
 * supply what a later line lacks. Every pick goes through add, which cleans the name and drops
 * repeats.
 */
package com.welbelix.nhlshots

object SlipParser {
    private val pickRe = Regex("""^(?:TO\s+RECORD\s+)?(.*?)\s*(\d+)\s*\+\s*SHOTS?\b""", RegexOption.IGNORE_CASE)
    private val overShotsRe = Regex("""^(.*?)\s*SHOTS?\s+ON\s+GOAL""", RegexOption.IGNORE_CASE)
    private val overNumRe = Regex("""\bOVER\s*(\d+)\.5""", RegexOption.IGNORE_CASE)
    private val legsRe = Regex("""\b(\d+)\s*-?\s*LEGS?\b""", RegexOption.IGNORE_CASE)
    // a shots line on its own, with no player on it
    private val bareRe = Regex("""^\s*(?:TO\s+RECORD\s+)?(\d+)\s*\+?\s*SHOTS?(?:\s+ON\s+GOAL)?\s*$""", RegexOption.IGNORE_CASE)

    /** Expected leg count, taken from the first line that states one. */
    fun expectedLegs(lines: List<String>): Int? =
        lines.firstNotNullOfOrNull { legsRe.find(it)?.groupValues?.get(1)?.toInt() }

    private val nameRe = Regex("""^\p{Lu}[\p{L}.'’ -]+$""")
    private val junk = listOf("parlay", "cash", "total", "wager", "payout", "boost", "recent", "settled", "saved", "open", "shots", "goal", "includes", "selections", "bets")
    private val timeRe = Regex("""\d{1,2}:\d{2}\s*(?:[AP]M)?(?:\s*[ECMP][SD]?T\b)?""", RegexOption.IGNORE_CASE)
    private val gameRe = Regex("""^(.+?)\s*@\s*(.+)$""")
    private val oddsRe = Regex("""[+\-−]\d{3,}""")
    private val overRe = Regex("""\bOVER\b\s*(?:\d+\.5)?""", RegexOption.IGNORE_CASE)
    // separators around a name: dashes, bars, bullets, colons
    private val trimChars = charArrayOf('-', '–', '—', '|', '•', '·', ':', ',')
    /**
     * Needs a leading capital, two to four space-separated words, and no junk word anywhere in it,
     * case ignored.
     */
    private fun looksLikeName(l: String) = nameRe.matches(l) && l.trim().split(" ").size in 2..4 && junk.none { l.contains(it, true) }

    fun parse(lines: List<String>): List<Pick> {
        val out = LinkedHashMap<String, Pick>()
        var away: String? = null; var home: String? = null
        var prev = ""; var prevName = ""   // previous line + the last line that looked like a name
        var overN: Int? = null          // last number seen, fallback for an over leg that states none
        for (raw in lines) {
            val l = raw.trim(); if (l.isEmpty()) continue

            overNumRe.find(l)?.let { overN = it.groupValues[1].toInt() }

            // Tried first, so any line this matches never reaches the over or bare branches.
            val m = pickRe.find(l)
            if (m != null) {
                val nm = m.groupValues[1].ifBlank { prev }   // player cell, else the previous line
                add(out, nm, m.groupValues[2].toInt(), away, home)
            } else {
                val m2 = overShotsRe.find(l)
                // Game lines are left for the @ branch below.
                if (m2 != null && !l.contains("@")) {
                    val nm = overRe.replace(m2.groupValues[1], "").trim().trim(*trimChars).trim()
                    if (nameRe.matches(nm) && nm.split(" ").size in 2..4 && junk.none { nm.contains(it, true) }) {
                        val n = overNumRe.find(m2.groupValues[1])?.groupValues?.get(1)?.toInt() ?: (overN ?: 1)
                        // Cleared so an old number can't serve a later over leg.
                        add(out, nm, n + 1, away, home); overN = null
                        prev = l
                        continue
                    }
                }
                // Catches shots lines without a plus, such as "3 Shots on Goal", which pickRe
                // can't match.
                val b = bareRe.find(l)
                if (b != null) {
                    // line-only cell: the player is the previous line, else the last name line
                    add(out, if (looksLikeName(prev)) prev else prevName, b.groupValues[1].toInt(), away, home)
                } else if (l.contains("@")) {
                    val clean = Regex("", RegexOption.IGNORE_CASE).replace(
                        timeRe.replace(oddsRe.replace(l, ""), "").replace("", "").replace("...", ""), "")
                    // E.g. "Away @ Home", with odds and times stripped first; these teams tag
                    // every later pick until the next game line.
                    gameRe.find(clean)?.let { away = it.groupValues[1].trim(); home = it.groupValues[2].trim() }
                }
            }
            if (looksLikeName(l)) prevName = l
            prev = l
        }
        // The map keeps insertion order, so picks come out in slip order.
        return out.values.toList()
    }

    private fun add(out: MutableMap<String, Pick>, rawName: String, line: Int, away: String?, home: String?) {
        val nm = overRe.replace(rawName, "").trim().trim(*trimChars).trim()
        // Skips empty or near-empty names, such as a blank previous line.
        if (nm.length < 3) return
        // The same player at the same line is kept once, and the first one wins; a different line
        // for that player makes a new pick.
        out.putIfAbsent(Matcher.norm(nm) + "|" + line, Pick(nm, line, away, home))
    }
}
