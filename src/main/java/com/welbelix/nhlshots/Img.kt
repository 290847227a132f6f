/*
 * Holds the shared Coil image loader and draws a player's circular headshot from the league's
 * picture server, with a filled circle behind it and an optional coloured ring. Img.loader must be
 * set before any Headshot composes, because reading an unset lateinit throws.
 */
package com.welbelix.nhlshots

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import java.time.LocalDate

/** The app's one image loader, set by MainActivity. */
object Img {
    lateinit var loader: ImageLoader
}

/** A player's round picture, ringed when [ring] is given; a plain circle shows until it loads. */
@Composable
fun Headshot(team: String, id: Long, size: Dp, ring: Color?) {
    // NHL seasons start in the fall: December 2026 is season 20262027
    val y = LocalDate.now().let { if (it.monthValue >= 7) it.year else it.year - 1 }
    var m = Modifier.size(size).clip(CircleShape).background(Color(0xFF3A4A5C), CircleShape)
    if (ring != null) m = m.border(2.dp, ring, CircleShape)
    Box(m) {
        // The path names the season by two years: y from the date above, where month 7 onward
        // counts as the new season, followed by y + 1.
        AsyncImage("https://assets.nhle.com/mugs/nhl/$y${y + 1}/$team/$id.png", null, Img.loader,
            Modifier.size(size), contentScale = ContentScale.Crop)
    }
}
