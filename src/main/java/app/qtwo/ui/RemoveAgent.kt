/*
 * Removes an agent via the repository, then brings the caller's Compose state into line, showing
 * errors instead of throwing them.
 */
package app.qtwo.ui

import androidx.compose.runtime.MutableState
import app.qtwo.protocol.Protocol
import app.qtwo.protocol.ServerLine
import app.qtwo.state.ChatRepository

/** Remove the agent at `addr` and refresh the roster; a claim on that address is cleared. */
internal suspend fun removeAgentAndRefresh(
    addr: String,
    repo: ChatRepository,
    error: MutableState<String?>,
    claim: MutableState<Protocol.AgentClaim?>,
    agents: MutableState<List<ServerLine.Agent>>,
) {
    runCatching { repo.removeAgent(addr) }
        .onFailure { error.value = it.friendlyError() }
    // Runs even when removal failed; a claim on any other address, or no claim, is left as is.
    if (claim.value?.addr == addr) claim.value = null
    refreshAgents(repo, agents)
}
