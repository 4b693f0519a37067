/*
 * Turns prime on through the repository and records any failure as a friendly error, then re-reads
 * prime state and agents and clears the busy flag, also when a re-read throws. primeOffAndRefresh
 * is its counterpart for `prime off`.
 *
 * Runs inside a coroutine and writes results into caller-owned Compose state, so the UI sees each
 * change.
 */
package app.qtwo.ui

import androidx.compose.runtime.MutableState
import app.qtwo.protocol.Prime
import app.qtwo.protocol.ServerLine
import app.qtwo.state.ChatRepository

/** Apply prime then refresh prime state + agent list. */
internal suspend fun primeOnAndRefresh(
    repo: ChatRepository,
    errorState: MutableState<String?>,
    prime: MutableState<Prime.State?>,
    agents: MutableState<List<ServerLine.Agent>>,
    primeBusy: MutableState<Boolean>,
) = runCatching { repo.primeOn() }
    .onFailure { errorState.value = friendlyError(it) }
    .run {
        // This re-read runs whether or not primeOn failed; busy is cleared even if it throws.
        try {
            prime.value = repo.prime()
            refresh(repo, agents)
        } finally {
            primeBusy.value = false
        }
    }

/** Send `prime off`, report any failure, then resync the prime state and agent roster and clear the busy flag. */
internal suspend fun primeOffAndRefresh(
    repo: ChatRepository,
    error: MutableState<String?>,
    prime: MutableState<Prime.State?>,
    agents: MutableState<List<ServerLine.Agent>>,
    primeBusy: MutableState<Boolean>,
) {
    // A failure is caught and reported, not thrown, so the resync below still runs.
    runCatching { repo.primeOff() }
        .onFailure { error.value = it.friendlyError() }
    try {
        prime.value = repo.prime()
        refreshAgents(repo, agents)
    } finally {
        // Cleared once both reloads return or one of them throws.
        primeBusy.value = false
    }
}
