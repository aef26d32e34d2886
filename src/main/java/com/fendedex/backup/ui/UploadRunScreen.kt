/*
 * Renders the live state of an upload run from UploadViewModel and switches between a progress
 * view and a summary view on the state's running flag. Each new state value recomposes the screen,
 * so the counters, progress bar and item list always match the latest emission. Leaving the screen
 * goes through onDone, either from the back button or from the Continue button, and neither is
 * available until the run is finished.
 */
package com.fendedex.backup.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Shown during and after an upload. While running it shows a progress bar, a running count and a
 * scrollable per-item list with each item's status; when finished it shows a summary and the last
 * failure, if any. The back button is disabled while running.
 */
@Composable
fun UploadRunScreen(vm: UploadViewModel, onDone: () -> Unit) {
    // collectAsState subscribes to vm.state, and each emitted value triggers recomposition, so
    // everything below reads one consistent snapshot.
    val state by vm.state.collectAsState()

    // The two handlers have complementary enabled flags, so exactly one intercepts back at any
    // moment. This empty lambda consumes the event so the system does not navigate away mid-run.
    BackHandler(enabled = state.running) {} // swallow back while uploading
    BackHandler(enabled = !state.running) { onDone() } // back calls onDone when finished

    // Counts every item that reached an outcome; for example, uploaded 3, skipped 1 and failed 1
    // gives 5, so with total 10 the bar sits at 0.5 and the text reads "5 of 10 done".
    val done = state.uploaded + state.skipped + state.failed
    Column(
        modifier =
            Modifier.fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .safeDrawingPadding()
                .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = if (state.running) "Uploading" else "Upload finished",
            style = MaterialTheme.typography.headlineSmall,
        )

        if (state.running) {
            // The total == 0 guard avoids 0f / 0f, which would give NaN rather than an empty bar.
            LinearProgressIndicator(
                progress = { if (state.total == 0) 0f else done.toFloat() / state.total.toFloat() },
                modifier = Modifier.fillMaxWidth(0.85f),
            )
            Text(text = "Uploading… $done of ${state.total} done", textAlign = TextAlign.Center)

            if (state.items.isNotEmpty()) {
                // The 260.dp height cap makes a long list scroll inside itself instead of
                // stretching the column. LazyColumn composes only the visible rows.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(0.9f).heightIn(max = 260.dp),
                ) {
                    // Keying by uri keeps each row's identity stable as statuses change. Keys must
                    // be unique within state.items, or LazyColumn rejects the list.
                    items(state.items, key = { it.uri }) { item ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // weight(1f) gives the filename only the width left after the status
                            // label, so long names are cut with an ellipsis on one line.
                            Text(
                                text = item.filename,
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // Failures use the error color and finished outcomes are muted, while
                            // any other status is highlighted in primary.
                            val statusColor =
                                when (item.status) {
                                    ItemStatus.FAILED -> MaterialTheme.colorScheme.error
                                    ItemStatus.DONE, ItemStatus.DUPLICATE ->
                                        MaterialTheme.colorScheme.onSurfaceVariant
                                    else -> MaterialTheme.colorScheme.primary
                                }
                            Text(
                                text = statusLabel(item.status),
                                style = MaterialTheme.typography.bodySmall,
                                color = statusColor,
                            )
                        }
                    }
                }
            }
        } else {
            // Skipped items are reported to the user as "already backed up".
            Text(
                text = "Uploaded ${state.uploaded}, already backed up ${state.skipped}, failed ${state.failed}.",
                textAlign = TextAlign.Center,
            )
            // This line appears only when lastError is non-null.
            state.lastError?.let { lastError ->
                Text(
                    text = "Last failure — $lastError",
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                )
            }
            // Continue calls the same onDone that back triggers once the run has finished.
            Button(
                onClick = onDone,
                modifier = Modifier.fillMaxWidth(0.6f),
            ) {
                Text("Continue")
            }
        }
    }
}
