package com.welbelix.nhlshots

import java.text.Normalizer

object Matcher {
    /**
     * Accents are stripped and non-letters dropped without a space, so "Jean-Gabriel Stützle"
     * becomes "jeangabriel stutzle".
     */
    fun norm(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "").lowercase()
            .replace("[^a-z ]".toRegex(), "").replace("\\s+".toRegex(), " ").trim()

    private fun lev(a: String, b: String): Int {
        val d = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            var prev = d[0]; d[0] = i
            for (j in 1..b.length) {
                val t = d[j]
                // One-row edit distance: prev holds the diagonal cell from the previous row, and t
                // saves it before d[j] is overwritten.
                d[j] = minOf(d[j] + 1, d[j - 1] + 1, prev + if (a[i - 1] == b[j - 1]) 0 else 1)
                prev = t
            }
        }
        return d[b.length]
    }

    /** Does the name match either of this game's teams? Also tries the name's last 1-3 words as a prefix. */
    private fun teamMatches(game: LiveGame, name: String?): Boolean {
        if (name == null) return false
        val tn = norm(name); val words = tn.split(" ")
        for (t in listOf(game.homeName, game.awayName)) {
            val lt = norm(t)
            if (lt == tn || tn.endsWith(lt) || lt.endsWith(tn)) return true
            for (k in 1..minOf(3, words.size)) {
                val suf = words.takeLast(k).joinToString(" ")
                // The 4-character minimum stops short trailing words from prefix-matching a team.
                if (suf.length >= 4 && lt.startsWith(suf)) return true
            }
        }
        return false
    }

    /** All games matching the pick's away and home teams, in any home/away order. */
    fun headerGames(p: Pick, games: List<LiveGame>): List<LiveGame> =
        games.filter { teamMatches(it, p.away) && teamMatches(it, p.home) }

    /** Resolve a pick to (game, player). Strategy:
     *  1) playerId, when present, skips name matching entirely.
     *  2) First-initial + last-name fuzzy into the pick's matchup, then all games. */
    fun resolve(p: Pick, games: List<LiveGame>): Pair<LiveGame, LivePlayer>? {
        // 1) Match the player id.
        p.playerId?.let { id ->
            for (g in games) g.players.firstOrNull { it.id == id }?.let { return g to it }
        }
        // 2) Fuzzy fallback: first-initial + last-name token, with edit distance.
        val nm = norm(p.name)
        val toks = nm.split(" ")
        // An empty or one-word name has no separate initial and last name, so it never resolves.
        if (toks.size < 2) return null
        val first = toks[0][0]
        // Spaces are removed on both sides, so multi-word last names compare as one token.
        val last = toks.drop(1).joinToString("")
        val hg = headerGames(p, games)
        for (pool in listOf(hg, games)) {
            // Closest last name in this pool; earlier pools take priority.
            var best: Triple<Int, LiveGame, LivePlayer>? = null
            for (g in pool) for (lp in g.players) {
                val ln = norm(lp.name)
                if (!ln.contains(' ') || ln[0] != first) continue
                val pl = ln.substringAfter(' ').replace(" ", "")
                val d = lev(last, pl)
                // Exact matches always pass, but one edit is allowed only for last names of 6+
                // letters: "mcdavld" fits "mcdavid", "makarr" never fits "makar".
                if (d != 0 && (pl.length < 6 || d > 1)) continue
                // On equal distance, the first player found is kept.
                if (best == null || d < best.first) best = Triple(d, g, lp)
            }
            best?.let { return it.second to it.third }
        }
        return null
    }
}
