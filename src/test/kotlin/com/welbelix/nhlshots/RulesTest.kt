/*
 * Unit tests of rules that need no UI: trendsView's ranks and faller filter, Export's CSV quoting
 * and file name, and Matcher's choice of player for a pick.
 */
package com.welbelix.nhlshots

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules under the jobs: trend ranks, CSV quoting, matching a pick to a player. */
class RulesTest {
    /**
     * Games played are fixed at 2 in the window and 4 in the season, and diff is window minus
     * season.
     */
    private fun line(id: Long, win: Double, season: Double) = TrendLine(id, "P$id", "C", "EDM", 2, win, 4, season, win - season)

    @Test
    fun trendRanksAndFallers() {
        // Window order is 2, 3, 1 and season order is 1, 2, 3. Season rank minus window rank is
        // therefore −2 for id 1 and +1 for ids 2 and 3, so only id 1 falls.
        val lines = listOf(line(1, 2.0, 4.0), line(2, 5.0, 3.0), line(3, 3.0, 1.0))
        val v = trendsView(lines, RankFilter.DOWN)
        assertEquals(listOf(1L) to listOf(1L, 2L, 3L), v.left.map { it.id } to v.right.map { it.id })
        assertEquals(mapOf(2L to 1, 3L to 2, 1L to 3) to 3, v.rw to v.eligible)
    }

    @Test
    fun csvQuotesAndNamesTheFile() {
        val t = ExportTable("Shots ALL by Avg", listOf("Player", "Note"), listOf(listOf("Ryan O'Reilly", "said \"3, maybe\"")))
        val (bytes, mime) = Export.build(t, false)
        assertEquals("text/csv", mime)
        // Only the second cell is quoted, with its inner quotes doubled; the apostrophe needs no
        // quoting.
        assertEquals("Player,Note\r\nRyan O'Reilly,\"said \"\"3, maybe\"\"\"\r\n", bytes.decodeToString())
        assertEquals("Shots_ALL_by_Avg.ods", Export.fileName(t, true))
    }

    @Test
    fun matcherPrefersIdThenMatchupThenCloseLastName() {
        val oilers = LiveGame(1, "Edmonton Oilers", "Calgary Flames", "live",
            listOf(LivePlayer(97, "Connor McDavid", "EDM", 2), LivePlayer(8, "Cale Makar", "EDM", 1)))
        val other = LiveGame(2, "Colorado Avalanche", "Dallas Stars", "pre", listOf(LivePlayer(98, "Connor Mcdavid", "COL", 0)))
        val games = listOf(other, oilers)
        // The misspelled name still resolves to the player in the game that matches the matchup.
        assertEquals(97L, Matcher.resolve(Pick("C. McDavld", 3, "Oilers", "Calgary Flames"), games)?.second?.id)
        assertEquals(98L, Matcher.resolve(Pick("Connor McDavid", 3, null, null), games)?.second?.id)
        assertEquals(98L, Matcher.resolve(Pick("Anyone", 3, "Oilers", "Flames", playerId = 98), games)?.second?.id)
        assertNull(Matcher.resolve(Pick("Cale Makarr", 3, null, null), games))
        assertEquals(listOf(oilers), Matcher.headerGames(Pick("x", 1, "Calgary Flames", "Edmonton"), games))
    }
}
