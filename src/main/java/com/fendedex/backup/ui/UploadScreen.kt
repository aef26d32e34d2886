/*
 * Renders the backup screen from the ViewModel's upload state: picked files go straight to
 * vm.upload, and the screen then shows overall progress, per-file status and a final summary drawn
 * from vm.state. The pick and sign-out buttons are both disabled while state.running is true, so a
 * batch must finish before another can start or the user can leave. Tapping the logo fetches a
 * handoff code through AuthApi in a coroutine and opens the web app with it, or without it if the
 * call throws ApiException. The screen keeps no upload state of its own.
 */
package com.fendedex.backup.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.fendedex.backup.R
import com.fendedex.backup.net.ApiException
import com.fendedex.backup.net.AuthApi
import kotlinx.coroutines.launch

@Composable
fun UploadScreen(vm: UploadViewModel, authApi: AuthApi, onSignOut: () -> Unit) {
    // Collecting the flow here makes the whole column recompose on every state change, which is
    // how progress and item rows update.
    val state by vm.state.collectAsState()

    // Hands the picked files to the ViewModel for upload.
    val pick = rememberPhotoPicker { picked -> vm.upload(picked) }

    // Reopen the web app pre-authenticated via a one-time handoff code, fetched
    // at tap time. If the handoff call fails, fall back to the plain domain.
    val scope = rememberCoroutineScope()
    // Read during composition because a CompositionLocal cannot be read inside the click lambda or
    // the coroutine below.
    val uriHandler = LocalUriHandler.current
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        Text("PhotoKeep", style = MaterialTheme.typography.headlineMedium)
        // The logo doubles as a button that opens the web app.
        Image(
            painter = painterResource(R.drawable.logo),
            contentDescription = "Open photokeep.example",
            modifier = Modifier
                .fillMaxWidth(0.42f)
                .aspectRatio(1f)
                .clickable {
                    // The coroutine is tied to this composition, so leaving the screen cancels a
                    // handoff request still in flight.
                    scope.launch {
                        // Only ApiException selects the fallback; any other exception from
                        // handoffCode is not caught here.
                        val url = try {
                            "https://photokeep.example/auth/handoff?code=${authApi.handoffCode()}"
                        } catch (e: ApiException) {
                            "https://photokeep.example"
                        }
                        uriHandler.openUri(url)
                    }
                },
        )
        Text(
            "Pick photos and videos to back up. Duplicates are skipped automatically.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )

        // Disabled during a run so a second pick cannot start an overlapping batch.
        Button(
            onClick = pick,
            enabled = !state.running,
            modifier = Modifier.fillMaxWidth(0.7f),
        ) { Text("Choose files") }

        TextButton(onClick = onSignOut, enabled = !state.running) { Text("Sign out") }

        // Progress block: overall bar + per-file status while a batch is running,
        // then a summary once it finishes.
        if (state.running) {
            // Counts every finished file whatever its outcome, e.g. 3 uploaded, 2 skipped and 1
            // failed gives 6 of a total of 10.
            val done = state.uploaded + state.skipped + state.failed
            // The zero check avoids dividing by zero before the total is known; 6 of 10 gives a
            // bar at 0.6.
            LinearProgressIndicator(
                progress = { if (state.total == 0) 0f else done.toFloat() / state.total },
                modifier = Modifier.fillMaxWidth(0.85f),
            )
            Text("Uploading… $done of ${state.total} done", textAlign = TextAlign.Center)
        } else if (state.done) {
            // Shown only after a run ends with done set, since the running branch takes priority.
            Text(
                "Uploaded ${state.uploaded}, already backed up ${state.skipped}, failed ${state.failed}.",
                textAlign = TextAlign.Center,
            )
        }

        // The per-file list disappears as soon as the batch stops, leaving only the summary.
        if (state.items.isNotEmpty() && state.running) {
            LazyColumn(
                modifier = Modifier.fillMaxWidth(0.9f).heightIn(max = 220.dp),
            ) {
                // Keying rows by uri keeps each row's identity as statuses change; LazyColumn
                // requires these keys to be unique within state.items.
                items(state.items, key = { it.uri }) { item ->
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                        Text(
                            item.filename,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                        )
                        // Failures use the error colour, finished and duplicate items are muted,
                        // and any other status is highlighted as still in progress.
                        Text(
                            statusLabel(item.status),
                            color = when (item.status) {
                                ItemStatus.FAILED -> MaterialTheme.colorScheme.error
                                ItemStatus.DONE, ItemStatus.DUPLICATE -> MaterialTheme.colorScheme.onSurfaceVariant
                                else -> MaterialTheme.colorScheme.primary
                            },
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }

        // Show the last failure's error message once no batch is running.
        if (!state.running) {
            // When lastError is null nothing is drawn.
            state.lastError?.let {
                Text(
                    "Last failure — $it",
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // Placed last so the footer sits below the status and error text.
        VersionFooter()
    }
}
