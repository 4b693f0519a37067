/*
 * Shows a status-bar banner offering a newer test build and drives its install from the same
 * composable. A resume-keyed effect asks UpdateState to refresh through an Updater, and the banner
 * renders only when UpdateState holds an update whose build differs from the dismissed one.
 * Tapping Install bumps a counter that re-runs a second effect, which either opens the
 * install-permission screen or downloads on the IO dispatcher while reporting progress. All
 * displayed state (available, dismissed, error, progress) lives in UpdateState, so the effect and
 * the UI communicate only through it.
 */
package app.qtwo.android

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.qtwo.ui.QtwoTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The "new test build available" banner + the install flow (permission →
 * download → system installer).
 *
 * Dismissing hides *this* build; a newer build shows the banner again.
 */
@Composable
fun UpdateBanner(context: Context, resumes: Int) {
    val updater = Updater(context)

    // Re-check on every resume, not just cold start.
    LaunchedEffect(resumes) {
        // This effect sits above the early returns, so the refresh runs even while no banner is
        // shown.
        UpdateState.refresh(updater)
    }

    val update = UpdateState.available ?: return
    // Dismissal is stored as a build value, so any update with a different build passes this check
    // and shows the banner again.
    if (UpdateState.dismissed == update.build) return

    // Each tap on the install button bumps this counter and re-runs the install effect.
    var installRequested by remember { mutableIntStateOf(0) }
    LaunchedEffect(installRequested) {
        // The counter starts at 0, so the first composition launches this effect without
        // installing; only taps, which raise it to 1 or more, proceed.
        if (installRequested == 0) return@LaunchedEffect
        UpdateState.error = null
        // Without permission the effect only opens the settings intent and stops, so the user must
        // tap again after granting it.
        if (!updater.canInstall()) {
            context.startActivity(updater.permissionIntent())
            return@LaunchedEffect
        }
        // Setting a non-null progress hides the Later and Install buttons below and shows the
        // progress bar in their place.
        UpdateState.progress = 0f
        try {
            withContext(Dispatchers.IO) {
                // The callback writes each reported fraction into UpdateState.progress, which the
                // progress bar below reads.
                updater.install(update) { UpdateState.progress = it }
            }
        } catch (e: Exception) {
            // When the exception has no message, its toString text is used, so failed always
            // receives some text.
            UpdateState.failed(e.message ?: e.toString())
        }
    }

    QtwoTheme {
        Surface(
            modifier = Modifier
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(12.dp)
                .fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.primaryContainer,
            shadowElevation = 6.dp,
        ) {
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "New test build ${update.build} is ready",
                            style = MaterialTheme.typography.titleSmall,
                        )
                        // An error replaces the notes line; with no error and blank notes, the
                        // version is shown instead.
                        Text(
                            UpdateState.error ?: update.notes.ifBlank { update.version },
                            style = MaterialTheme.typography.bodySmall,
                            color = if (UpdateState.error != null) {
                                MaterialTheme.colorScheme.error
                            } else {
                                MaterialTheme.colorScheme.onPrimaryContainer
                            },
                            maxLines = 2,
                        )
                    }
                    // A null progress means no install has started here, so only then are the
                    // buttons offered.
                    if (UpdateState.progress == null) {
                        TextButton(onClick = { UpdateState.dismissed = update.build }) {
                            Text("Later")
                        }
                        Spacer(Modifier.width(4.dp))
                        Button(onClick = { installRequested++ }) {
                            // The same button becomes Retry while an error is set, and tapping it
                            // bumps the counter again.
                            Text(if (UpdateState.error != null) "Retry" else "Install")
                        }
                    }
                }
                UpdateState.progress?.let { fraction ->
                    LinearProgressIndicator(
                        progress = { fraction },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                    )
                }
            }
        }
    }
}
