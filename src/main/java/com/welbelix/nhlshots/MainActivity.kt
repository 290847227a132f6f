/*
 * Builds an SVG-capable, crossfading image loader, stores it in Img.loader, then sets NhlShotsApp
 * as the Compose content.
 */
package com.welbelix.nhlshots

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.SvgDecoder

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Global image loader with SVG support.
        Img.loader = ImageLoader.Builder(this)
            .components { add(SvgDecoder.Factory()) }
            .crossfade(true).build()
        // Comes after the loader assignment, so content reading Img.loader finds it set.
        setContent { NhlShotsApp() }
    }
}
