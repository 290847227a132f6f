/*
 * Exports an ExportTable as CSV or ODS through a floating button and a dialog, which can either
 * hand the file to the Android share sheet or send it by email through Api.email. Both paths call
 * writeFile, which gets the bytes from Export.build and keeps only the newest file in the cache
 * exports directory. The chosen format and the last email address are stored in the "settings"
 * shared preferences. The table lambda is called once per opening of the dialog, so the exported
 * rows stay fixed while it is open.
 */
package com.welbelix.nhlshots

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The floating "Export" button that opens the export dialog. */
@Composable
fun ExportFab(modifier: Modifier, table: () -> ExportTable) {
    // The dialog is composed only while this is true, so closing it drops all of its remembered
    // state; the next opening reads the prefs again and takes a fresh snapshot of the table.
    var show by remember { mutableStateOf(false) }
    ExtendedFloatingActionButton(
        onClick = { show = true },
        modifier = modifier,
        containerColor = MaterialTheme.colorScheme.primary,
    ) { Text("Export") }
    if (show) ExportDialog(table) { show = false }
}

// Writes the file into a wiped cache/exports dir and returns it with its mime + raw bytes.
private fun writeFile(ctx: Context, t: ExportTable, ods: Boolean): Triple<File, String, ByteArray> {
    val (bytes, mime) = Export.build(t, ods)
    val dir = File(ctx.cacheDir, "exports").apply { mkdirs() }
    // Every earlier export is deleted before writing, so a file shared earlier may be gone once
    // another export is made; if listFiles returns null, nothing is deleted.
    dir.listFiles()?.forEach { it.delete() }
    val file = File(dir, Export.fileName(t, ods))
    file.writeBytes(bytes)
    return Triple(file, mime, bytes)
}

@Composable
private fun ExportDialog(table: () -> ExportTable, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { ctx.getSharedPreferences("settings", Context.MODE_PRIVATE) }
    // With no stored preference this is false, so CSV is the default format.
    var ods by remember { mutableStateOf(prefs.getBoolean("exportOds", false)) }
    var email by remember { mutableStateOf(prefs.getString("exportEmail", "") ?: "") }
    var busy by remember { mutableStateOf(false) }

    // Snapshot the table once while the dialog is open.
    val t = remember { table() }

    // The actions are buttons in the body, so confirmButton is empty; while a send is running,
    // both an outside tap and Cancel are ignored.
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        confirmButton = {},
        dismissButton = { TextButton(onClose, enabled = !busy) { Text("Cancel") } },
        title = { Text("Export") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "${t.title}\n${t.rows.size} rows, exactly as shown on screen",
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Format:")
                    // Each chip writes the preference at once, so the chosen format is kept even
                    // if the dialog is then cancelled.
                    FilterChip(selected = !ods, onClick = { ods = false; prefs.edit().putBoolean("exportOds", false).apply() }, label = { Text("CSV") })
                    FilterChip(selected = ods, onClick = { ods = true; prefs.edit().putBoolean("exportOds", true).apply() }, label = { Text("ODS") })
                }

                // This runs on the main thread; any Throwable from writing the file, building the
                // URI or starting the chooser is shown as a toast, and the dialog stays open.
                Button({
                    try {
                        val (file, mime, _) = writeFile(ctx, t, ods)
                        // FileProvider throws if this authority or the file's path is not set up
                        // for a provider, and that lands in the catch below.
                        val uri = FileProvider.getUriForFile(ctx, "com.welbelix.nhlshots.files", file)
                        val send = Intent(Intent.ACTION_SEND).setType(mime)
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .putExtra(Intent.EXTRA_SUBJECT, t.title)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when ctx is not an
                        // Activity.
                        ctx.startActivity(Intent.createChooser(send, "Share export").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (e: Throwable) {
                        Toast.makeText(ctx, "Export failed: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Share…") }

                HorizontalDivider()

                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it.trim() },
                    label = { Text("Email address") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth(),
                )
                Button({
                    // The address is saved before sending, so it is remembered even if the send
                    // fails.
                    prefs.edit().putString("exportEmail", email).apply()
                    busy = true
                    scope.launch {
                        // A null value means success; Api.email's non-null result or the caught
                        // exception's message becomes the error text.
                        val err = try {
                            withContext(Dispatchers.IO) {
                                val (file, mime, bytes) = writeFile(ctx, t, ods)
                                Api.email(email, t.title, file.name, mime, bytes)
                            }
                        } catch (e: Throwable) { "couldn't reach the server (${e.message})" }
                        // This runs back on the composition's main dispatcher after the IO work
                        // ends, so busy is cleared before either toast is shown.
                        busy = false
                        if (err == null) {
                            Toast.makeText(ctx, "Sent to $email", Toast.LENGTH_LONG).show(); onClose()
                        } else {
                            Toast.makeText(ctx, "Email failed: $err", Toast.LENGTH_LONG).show()
                        }
                    }
                }, Modifier.fillMaxWidth(), enabled = !busy && email.contains("@")) {
                    // While busy, the label changes and the button is disabled; it is also
                    // disabled whenever the address has no "@", so "a@b" passes but "ab" does not.
                    Text(if (busy) "Sending…" else "Send email")
                }
            }
        },
    )
}
