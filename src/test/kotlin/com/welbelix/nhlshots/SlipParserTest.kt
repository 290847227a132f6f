/*
 * Checks SlipParser on lists of OCR lines: each supported pick layout, the matchup header that
 * fills away and home, the leg count a slip states, and lines that hold no picks.
 */
package com.welbelix.nhlshots

import org.junit.Assert.assertEquals
import org.junit.Test

class SlipParserTest {
    @Test
    fun parsesEachLayout() {
        fun parse(vararg lines: String) = SlipParser.parse(lines.toList()).map { Triple(it.name, it.line, it.home) }
        assertEquals(listOf(Triple("Connor McDavid", 3, null)), parse("Connor McDavid 3+ Shots on Goal"))
        assertEquals(listOf(Triple("Connor McDavid", 3, null)), parse("Connor McDavid", "To Record 3+ Shots on Goal"))
        // An Over 2.5 line is stored as 3, the whole number of shots needed.
        assertEquals(listOf(Triple("Leon Draisaitl", 3, null)), parse("Leon Draisaitl Over 2.5 Shots on Goal"))
        assertEquals(listOf(Triple("Leon Draisaitl", 3, null)), parse("Over 2.5", "Leon Draisaitl - Shots on Goal"))
        // a bare shots line under the market's own line takes the last name line
        assertEquals(listOf(Triple("Nazem Kadri", 2, null)), parse("Nazem Kadri", "Player Shots", "2 Shots"))
        // The time and odds on the header line are dropped from the team names.
        val game = SlipParser.parse(listOf("Edmonton Oilers @ Calgary Flames 7:00 PM ET -115", "Connor McDavid 3+ Shots on Goal"))
        assertEquals(listOf(Pick("Connor McDavid", 3, "Edmonton Oilers", "Calgary Flames")), game)
        // The expected count comes back as 4, although a "2 legs" line follows.
        assertEquals(4, SlipParser.expectedLegs(listOf("Edmonton Oilers", "4 Leg Parlay", "2 legs")))
        assertEquals(null, SlipParser.expectedLegs(listOf("Connor McDavid 3+ Shots on Goal")))
        assertEquals(emptyList<Pick>(), SlipParser.parse(listOf("Parlay", "Total Payout $250.00", "Cash Out")))
    }
}
