/*
 * Runs one delayed retry of the identity check, throttled by shared busy and last-check state.
 */
package app.qtwo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState

import app.qtwo.state.ChatRepository

import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration

import kotlinx.coroutines.delay

// After a short wait, checks again unless busy or the last check is under ten seconds old.
internal suspend fun ColumnScope.IdentityBackCheck(
    busy: MutableState<Boolean>, lastCheck: MutableState<TimeSource.Monotonic.ValueTimeMark>, repo: ChatRepository,
    addr: MutableState<String>, alias: String, onSignedIn: () -> Unit,
    opened: MutableState<Boolean>, token: MutableState<String>,
) {
    // The wait runs before the guard, so busy and lastCheck are read after the three seconds.
    delay(3000)
    // If lastCheck was set 7 seconds ago, 7 is under 10, so nothing runs.
    if (busy.value || lastCheck.value.elapsedNow() < 10.toDuration(DurationUnit.SECONDS)) return
    check(lastCheck, repo, addr, alias, onSignedIn, opened, token)
}
