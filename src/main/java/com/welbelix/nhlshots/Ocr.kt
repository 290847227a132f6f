/*
 * Decodes an image from a content URI and runs ML Kit Latin text recognition over full-width
 * horizontal strips, turning each async callback into a suspension. Each strip's lines are sorted
 * by top edge and appended in strip order. One recognizer serves every strip and is closed when
 * reading ends or fails.
 */
package com.welbelix.nhlshots

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.math.min

/** ML Kit on-device OCR. Slices tall images into overlapping chunks. */
object Ocr {
    private const val CHUNK = 2000
    /**
     * Strips start 1750 rows apart, so neighbours share 250 rows and a line cut at one strip's
     * edge can appear whole in the next.
     */
    private const val OVERLAP = 250

    /** Lines in top-to-bottom order per chunk across the whole image. Throws on read failure. */
    suspend fun read(ctx: Context, uri: Uri): List<String> {
        val src = ctx.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
            ?: throw IllegalStateException("Couldn't read image")
        val client = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        val lines = mutableListOf<String>()
        try {
            var y = 0
            while (y < src.height) {
                val h = min(CHUNK, src.height - y)
                val part = Bitmap.createBitmap(src, 0, y, src.width, h)
                // A recognition failure resumes with its exception, leaving the loop through the
                // finally block.
                val result = suspendCoroutine<Text> { cont ->
                    client.process(InputImage.fromBitmap(part, 0))
                        .addOnSuccessListener { cont.resume(it) }
                        .addOnFailureListener { cont.resumeWithException(it) }
                }
                result.textBlocks.flatMap { it.lines }
                    .sortedBy { it.boundingBox?.top ?: 0 }
                    .forEach { lines.add(it.text) }
                // A 4000-row image gives strips at y=0, 1750 and 3500 with h 2000, 2000 and 500,
                // and the last one ends the loop here.
                if (y + h >= src.height) break
                y += CHUNK - OVERLAP
            }
        } finally {
            client.close()
        }
        return lines
    }
}
