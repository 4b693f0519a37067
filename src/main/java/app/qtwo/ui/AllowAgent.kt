/*
 * Asks the repository to allow the typed entry for the agent's address, then reports the result
 * into Compose state owned by the caller.
 */
package app.qtwo.ui

import androidx.compose.runtime.MutableState
import app.qtwo.protocol.ServerLine
import app.qtwo.state.ChatRepository

/** Add the typed entry to an agent's allow-list, clearing the input and refreshing the list. */
internal suspend fun allowAgent(
    repo: ChatRepository,
    agent: ServerLine.Agent,
    newAllow: MutableState<String>,
    allowed: MutableState<List<ServerLine.Allowed>>,
    errorState: MutableState<String?>,
) = runCatching { repo.agentAllow(agent.addr, newAllow.value) }
    .onSuccess {
        // The input is cleared only on success, so a rejected entry stays typed for a retry.
        newAllow.value = ""
        // Runs only after a successful allow.
        refreshAllowed(repo, allowed, errorState, agent.addr)
    }
    .onFailure { errorState.value = friendlyError(it) }
    .let { Unit }
