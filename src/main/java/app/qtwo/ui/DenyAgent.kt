package app.qtwo.ui

import androidx.compose.runtime.MutableState
import app.qtwo.protocol.ServerLine
import app.qtwo.state.ChatRepository

/** Remove `target` from an agent's allow-list, then refresh the list either way. */
internal suspend fun denyAgent(
    agent: ServerLine.Agent,
    repo: ChatRepository,
    target: String,
    allowed: MutableState<List<ServerLine.Allowed>>,
    errorState: MutableState<String?>,
) = runCatching { repo.agentDeny(agent.addr, target) }
    .onFailure { errorState.value = friendlyError(it) }
    .also { refreshAllowed(repo, allowed, errorState, agent.addr) }
    .let { Unit }
