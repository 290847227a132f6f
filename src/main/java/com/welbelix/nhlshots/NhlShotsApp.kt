/*
 * Builds the app's Compose UI: a tab row over one of three screens. Each screen draws its list and
 * returns a lambda that builds an ExportTable of exactly what it shows, and that lambda is handed
 * to ExportFab. Screens fetch through load, which reruns a suspend call whenever its key changes.
 * Sort, filter and selection live in plain remember, so they reset when the tab changes and the
 * screen leaves composition; only the tab index is saveable. The slips screen also reads slip
 * screenshots, stores slips through Store and matches their picks to live games through Matcher.
 */
package com.welbelix.nhlshots

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** The app: three tabs, each with its own Export button. */
@Composable
fun NhlShotsApp() {
    MaterialTheme(colorScheme = darkColorScheme()) {
        // rememberSaveable keeps the chosen tab across activity recreation, which plain remember
        // would lose.
        var tab by rememberSaveable { mutableIntStateOf(0) }
        Surface(Modifier.fillMaxSize()) {
            Column {
                TabRow(tab) {
                    listOf("Shots", "Trends", "Slips").forEachIndexed { i, t ->
                        Tab(tab == i, { tab = i }, text = { Text(t) })
                    }
                }
                // weight(1f) gives the screen all the height left under the tab row, so the button
                // aligned BottomEnd sits in the screen's corner.
                Box(Modifier.weight(1f)) {
                    // Each screen returns a builder rather than a table, so nothing is built until
                    // the lambda is called, and it then reads the state of that moment.
                    val table = when (tab) {
                        0 -> ShotsScreen()
                        1 -> TrendsScreen()
                        else -> SlipsScreen()
                    }
                    ExportFab(Modifier.align(Alignment.BottomEnd).padding(16.dp), table)
                }
            }
        }
    }
}

/** Runs [fetch] whenever [key] changes: null until the first answer, then the latest value or failure. */
@Composable
internal fun <T> load(key: Any?, fetch: suspend () -> T): Result<T>? {
    // The result is not reset when the key changes, so the previous result stays on screen until
    // the new fetch answers.
    var r by remember { mutableStateOf<Result<T>?>(null) }
    // A new key cancels the running fetch and starts another one, using the fetch lambda from the
    // composition that changed the key.
    LaunchedEffect(key) {
        // a load cancelled by a newer key must not overwrite the newer answer
        r = try { Result.success(fetch()) } catch (e: CancellationException) { throw e } catch (e: Exception) { Result.failure(e) }
    }
    return r
}

/** A row of chips that scrolls sideways. */
@Composable
private fun ChipRow(content: @Composable RowScope.() -> Unit) =
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp), Arrangement.spacedBy(6.dp), content = content)

// lists end with room for the Export button
private val listPadding = PaddingValues(8.dp, 4.dp, 8.dp, 88.dp)

/** A failed load's message instead of an empty screen. */
@Composable
internal fun LoadError(r: Result<*>?) {
    // Nothing shows while loading (null) or after success; only a failure prints its message.
    r?.exceptionOrNull()?.let { Text("Couldn't reach the server: ${it.message}", Modifier.padding(12.dp), Color(0xFFE05555)) }
}

/** Season leaderboard: sort chips, a team filter, one row per player. Returns what Export writes. */
@Composable
internal fun ShotsScreen(): () -> ExportTable {
    // The export lambda reads both states when it runs, so its title names the current sort and
    // team.
    val sort = remember { mutableStateOf(SortBy.SOG) }
    val team = remember { mutableStateOf("ALL") }
    // Unit as the key means the fetch runs once each time the tab is entered.
    val r = load(Unit) { Api.season() }
    val all = r?.getOrNull().orEmpty()
    // "ALL" is a sentinel that turns the team filter off. The sorts are stable, so ties keep the
    // server's order.
    val list = all.filter { team.value == "ALL" || it.team == team.value }.let { l ->
        when (sort.value) {
            SortBy.SOG -> l.sortedByDescending { it.total }
            SortBy.AVG -> l.sortedByDescending { it.avg }
            SortBy.GP -> l.sortedByDescending { it.gp }
            SortBy.NAME -> l.sortedBy { it.name }
        }
    }
    Column {
        ChipRow {
            SortBy.entries.forEach { s -> FilterChip(sort.value == s, { sort.value = s }, { Text(s.label) }) }
        }
        // Team chips come from the loaded lines, distinct and sorted, after "ALL". Before data
        // arrives, or after a failure, only "ALL" shows.
        ChipRow {
            (listOf("ALL") + all.map { it.team }.distinct().sorted()).forEach { t ->
                FilterChip(team.value == t, { team.value = t }, { Text(t) })
            }
        }
        LoadError(r)
        LazyColumn(contentPadding = listPadding, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(list.size, ShotsItemKey({ _, p -> p.id }, list), ShotsItemContentType(list)) { i ->
                ShotsItemContent(list, sort, team)(this, i)
            }
        }
    }
    // Rank is the 1-based position in the filtered, sorted list, so with a team chip on, that
    // team's first player exports as rank 1.
    return {
        ExportTable("Shots ${team.value} by ${sort.value.label}",
            listOf("Rank", "Player", "Team", "Pos", "GP", "Shots", "Avg", "Best"),
            list.mapIndexed { i, p -> listOf("${i + 1}", p.name, p.team, p.pos, "${p.gp}", "${p.total}", "%.2f".format(p.avg), "${p.best}") })
    }
}

/** Window ranking (left) against season ranking (right); [filter] narrows the left to risers or fallers. */
internal fun trendsView(lines: List<TrendLine>, filter: RankFilter): TrendsView {
    // Ranks are 1-based positions after sorting by window average and by season average. A player
    // who ranks higher in the window than in the season has rs − rw > 0 and counts as a riser:
    // window rank 2 against season rank 5 gives +3 and shows under UP. If an id repeats, it keeps
    // the rank of its later position.
    val win = lines.sortedByDescending { it.winAvg }
    val season = lines.sortedByDescending { it.seasonAvg }
    val rw = win.withIndex().associate { (i, t) -> t.id to i + 1 }
    val rs = season.withIndex().associate { (i, t) -> t.id to i + 1 }
    val left = when (filter) {
        RankFilter.ALL -> win
        RankFilter.UP -> win.filter { rs[it.id]!! - rw[it.id]!! > 0 }
        RankFilter.DOWN -> win.filter { rs[it.id]!! - rw[it.id]!! < 0 }
    }
    // The right column is always the full season ranking, and eligible counts every line whatever
    // the filter; the !! above holds because every id is in both maps.
    return TrendsView(left, season, rw, rs, lines.size)
}

/**
 * The Trends tab shows window and filter chips over two ranking columns that share one selected
 * id, and returns what Export writes.
 */
@Composable
internal fun TrendsScreen(): () -> ExportTable {
    var win by remember { mutableStateOf(Win.WEEK) }
    var filter by remember { mutableStateOf(RankFilter.ALL) }
    val selected = remember { mutableStateOf<Long?>(null) }
    // The load is keyed by the window, so each window chip refetches, and the other window's list
    // stays on screen until the answer comes.
    val r = load(win) { Api.trends(win) }
    val view = trendsView(r?.getOrNull().orEmpty(), filter)
    Column {
        ChipRow {
            Win.entries.forEach { w -> FilterChip(win == w, { win = w }, { Text(w.label) }) }
        }
        ChipRow {
            RankFilter.entries.forEach { f -> FilterChip(filter == f, { filter = f }, { Text(f.label) }) }
        }
        Text("${win.long} vs season · ${view.eligible} ranked", Modifier.padding(horizontal = 12.dp), fontSize = 12.sp)
        LoadError(r)
        LazyColumn(contentPadding = listPadding, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // After filtering, the left column can be shorter than the right, so rows run to the
            // longer column and the other side is blank.
            items(maxOf(view.left.size, view.right.size)) { i -> TrendsScreenItem(view, selected)(this, i) }
        }
    }
    return {
        // The title uses the filter's enum name, while the chips show its label.
        ExportTable("Trends ${win.label} ${filter.name}",
            listOf("Rank", "Player", "Team", win.label, "Change", "Season rank", "Player", "Team", "Season"),
            (0 until maxOf(view.left.size, view.right.size)).map { i ->
                val l = view.left.getOrNull(i); val s = view.right.getOrNull(i)
                // Change is season rank minus window rank, positive for risers. Cells past the end
                // of a column export as empty strings.
                listOf(l?.let { "${view.rw[it.id]}" }, l?.name, l?.team, l?.let { "%.2f".format(it.winAvg) },
                    l?.let { "${view.rs[it.id]!! - view.rw[it.id]!!}" },
                    s?.let { "${view.rs[it.id]}" }, s?.name, s?.team, s?.let { "%.2f".format(it.seasonAvg) }).map { it ?: "" }
            })
    }
}

/** One ranking cell: rank, name, average, a coloured label and the percent shift; empty without a line. */
@Composable
fun RankCell(trend: TrendLine?, rank: Int, avg: Double, label: String, labelColor: Color, pct: Double?,
             selected: Boolean, onClick: () -> Unit, modifier: Modifier) {
    val bg = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
    Row(
        modifier.heightIn(min = 52.dp).background(if (trend == null) Color.Transparent else bg, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a trend the row stays transparent and empty but keeps its 52 dp minimum height,
        // so a blank cell still fills its place beside the other column.
        if (trend == null) return@Row
        Text("$rank", Modifier.width(22.dp), Color.Gray, 13.sp, fontWeight = FontWeight.Bold)
        Column(Modifier.weight(1f)) {
            Text(trend.name, fontSize = 13.sp, maxLines = 1)
            Text(label, color = labelColor, fontSize = 11.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text("%.2f".format(avg), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The sign is always shown, with one decimal: 14.3 prints as +14.3%.
            if (pct != null) Text("%+.1f%%".format(pct), color = labelColor, fontSize = 11.sp)
        }
    }
}

/** Stores the new slip list and shows it. */
internal fun persist(ctx: Context, slips: MutableState<List<Slip>>, list: List<Slip>) {
    // The state is set first so the screen updates, and then Store.save is given the same list.
    slips.value = list
    Store.save(ctx, list)
}

/** A pick's status from the game and player it resolved to, if any. */
internal fun status(p: Pick, r: Pair<LiveGame, LivePlayer>?): St = when {
    // Order matters here. Reaching the line counts as HIT whatever the game state, so a line of 3
    // with 3 shots is HIT even before the final. Only below the line does the state decide between
    // LOST, ALIVE and PENDING, and PENDING covers "pre" and any other state.
    r == null -> St.UNKNOWN
    r.second.shots >= p.line -> St.HIT
    r.first.state == "final" -> St.LOST
    r.first.state == "live" -> St.ALIVE
    else -> St.PENDING
}

/** Reads a slip screenshot into a new, selected slip; toasts tell what went wrong. */
private suspend fun importSlip(ctx: Context, uri: Uri, slips: MutableState<List<Slip>>, selected: MutableState<Long?>) {
    val toast = { s: String -> Toast.makeText(ctx, s, Toast.LENGTH_LONG).show() }
    // An OCR failure shows a toast and stops before anything is parsed or saved.
    val lines = try { Ocr.read(ctx, uri) } catch (e: Exception) { toast("Couldn't read the image: ${e.message}"); return }
    val picks = SlipParser.parse(lines)
    val expected = SlipParser.expectedLegs(lines)
    if (picks.isEmpty()) { toast("No shot picks found on this slip"); return }
    // A leg count that differs from the slip's own count only warns; the picks found are still
    // saved.
    if (expected != null && expected != picks.size) toast("Found ${picks.size} of $expected legs")
    // The id is the current time in milliseconds, and the label is the number of slips already
    // stored plus one.
    val s = Slip(System.currentTimeMillis(), "Slip ${slips.value.size + 1}", picks)
    persist(ctx, slips, slips.value + s)
    selected.value = s.id
}

@Composable
internal fun SlipsScreen(): () -> ExportTable {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Slips are read from Store once each time the tab is entered.
    val slips = remember { mutableStateOf(Store.load(ctx)) }
    val selected = remember { mutableStateOf<Long?>(null) }
    val fixing = remember { mutableStateOf<Pick?>(null) }
    // live games load when the tab opens and on every resume
    var resumes by remember { mutableIntStateOf(0) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        // Each resume bumps the counter that keys the live load below, so coming back to the app
        // refetches the games.
        val observer = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) resumes++ }
        lifecycle.addObserver(observer)
        // A DisposableEffect must end with a dispose result; this one runs when the lifecycle
        // changes or when the screen leaves.
        LifecycleObserverRemoval(lifecycle, observer)
    }
    val r = load(resumes) { slipLiveGames() }
    val games = r?.getOrNull().orEmpty()
    // GetContent hands back null when the picker is cancelled. The import runs in the screen's
    // scope, which is cancelled if the screen leaves.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { importSlip(ctx, uri, slips, selected) }
    }
    val all = slips.value
    val slip = all.firstOrNull { it.id == selected.value }
    // Each pick is matched against the current games on every composition, so statuses follow the
    // latest live load.
    val rows = slip?.picks.orEmpty().map { it to Matcher.resolve(it, games) }
    Column {
        Button({ pickImage.launch("image/*") }, Modifier.padding(horizontal = 8.dp)) { Text("Import slip") }
        LazyRow(contentPadding = PaddingValues(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(all.size, null, ChipListContentTypeLookup(ChipListDefaultKey, all)) { ChipListItem(all, selected)(this, it) }
        }
        LoadError(r)
        LazyColumn(contentPadding = listPadding) {
            // With no slip selected, the list shows the slips to choose from; with one selected,
            // it shows that slip's picks.
            if (slip == null) items(all.size, null, SlipListContentTypeLookup(SlipListDefaultKey, all)) { i ->
                Text("${all[i].label} · ${all[i].picks.size} picks",
                    Modifier.fillMaxWidth().clickable(onClick = SelectSlipAction(all[i], selected)).padding(12.dp))
            } else items(rows.size) { i ->
                val (p, res) = rows[i]
                val st = status(p, res)
                // Tapping a pick opens the dialog below, where its player can be chosen by hand.
                Row(Modifier.fillMaxWidth().clickable { fixing.value = p }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(p.name, fontSize = 16.sp)
                        Text("${p.line}+ · " + (res?.let { "${it.second.shots} shots" } ?: "no player"), fontSize = 12.sp)
                    }
                    Text(st.label, color = st.color, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
    fixing.value?.let { pick ->
        val players = Matcher.headerGames(pick, games).ifEmpty { games }.flatMap { it.players }
        // There is no confirm button: dismissing the dialog or pressing Cancel clears fixing,
        // which closes it.
        AlertDialog(
            onDismissRequest = { fixing.value = null },
            confirmButton = {},
            dismissButton = { TextButton({ fixing.value = null }) { Text("Cancel") } },
            title = { Text("Player for ${pick.name}") },
            text = {
                LazyColumn {
                    items(players.size, null, PlayerListContentTypeLookup(PlayerListDefaultKey, players)) {
                        PlayerListItem(players, slip, ctx, pick, slips, fixing)(this, it)
                    }
                }
            },
        )
    }
    // With no slip selected, the table is titled "Slip" and has no rows. A pick that did not
    // resolve exports an empty Shots cell.
    return {
        ExportTable(slip?.label ?: "Slip", listOf("Player", "Line", "Shots", "Status"), rows.map { (p, res) ->
            listOf(p.name, "${p.line}+", res?.second?.shots?.toString() ?: "", status(p, res).label)
        })
    }
}
