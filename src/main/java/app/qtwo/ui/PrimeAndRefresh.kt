/*
 * Turns prime on through the repository and records any failure as a friendly error, then re-reads
 * prime state and agents and clears the busy flag.
 */
package app.qtwo.ui

import androidx.compose.runtime.MutableState
import app.qtwo.protocol.Prime
import app.qtwo.protocol.ServerLine
import app.qtwo.state.ChatRepository

/** Apply prime then refresh prime state + agent list. */
internal suspend fun primeAndRefresh(
    repo: ChatRepository,
    errorState: MutableState<String?>,
    prime: MutableState<Prime.State?>,
    agents: MutableState<List<ServerLine.Agent>>,
    primeBusy: MutableState<Boolean>,
) = runCatching { repo.primeOn() }
    .onFailure { errorState.value = friendlyError(it) }
    .also {
        // This re-read runs whether or not primeOn failed.
        prime.value = repo.prime()
        refresh(repo, agents)
    }
    .run { primeBusy.value = false }
