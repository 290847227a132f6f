/*
 * Drives the running app through its Compose test rule against TestServer's data: tab switching,
 * the Shots sort and team chips, and the Trends window and riser filter. Lists are checked by the
 * order of names on screen. Fetches are asynchronous, so each check first waits for the data to
 * arrive.
 */
package com.welbelix.nhlshots

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

/** Start, the Shots leaderboard and Trends, through MainActivity against the stand-in server. */
class AppTest : MainActivityTest() {
    @Test
    fun startsWithThreeTabs() {
        // The sort chips show before any data arrives, so no wait is needed here.
        rule.onNodeWithText("Avg").assertExists()
        rule.onNodeWithText("Trends").performClick()
        rule.onNodeWithText("Last 10").assertExists()
        rule.onNodeWithText("Slips").performClick()
        rule.onNodeWithText("Import slip").assertExists()
        rule.onNodeWithText("Shots").performClick()
        rule.onNodeWithText("Avg").assertExists()
    }

    @Test
    fun shotsSortAndTeamFilter() {
        rule.waitForText("Connor McDavid")
        rule.assertOrder("Connor McDavid", "Auston Matthews", "David Pastrnak", "Leon Draisaitl")
        rule.onNodeWithText("Avg").performClick()
        rule.assertOrder("Auston Matthews", "Connor McDavid", "David Pastrnak", "Elias Pettersson")
        rule.onNodeWithText("GP").performClick()
        rule.assertOrder("Nazem Kadri", "Auston Matthews")
        rule.onNodeWithText("Name").performClick()
        rule.assertOrder("Auston Matthews", "Connor McDavid", "David Pastrnak", "Nick Suzuki")
        // Two nodes read "Shots": the tab and the sort chip. The chip comes later in the tree, so
        // onLast picks it and restores the default sort.
        rule.onAllNodesWithText("Shots").onLast().performClick()
        rule.onNodeWithText("EDM").performClick()
        rule.onNodeWithText("Auston Matthews").assertDoesNotExist()
        rule.assertOrder("Connor McDavid", "Leon Draisaitl")
    }

    @Test
    fun trendsWindowAndFilter() {
        rule.onNodeWithText("Trends").performClick()
        // last 7 days: Pettersson ranks 3rd against 4th in the season
        rule.waitForText("VAN  ▲1")
        rule.onNodeWithText("BOS  ▼1").assertExists()
        rule.onNodeWithText(RankFilter.UP.label).performClick()
        rule.onNodeWithText("BOS  ▼1").assertDoesNotExist()
        rule.onNodeWithText("Month").performClick()
        // load keeps the week's lists until the month's answer comes, so the test waits for the
        // old label to vanish before checking.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("VAN  ▲1").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("CGY  ▲1").assertExists()
        rule.onNodeWithText("+14.3%").assertExists()
        rule.onNodeWithText("last 30 days vs season · 7 ranked").assertExists()
    }
}
