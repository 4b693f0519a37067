/*
 * Adds a second entry point that forwards straight to refreshAgents.
 */
package app.qtwo.ui

import androidx.compose.runtime.MutableState
import app.qtwo.protocol.ServerLine
import app.qtwo.state.ChatRepository

internal suspend fun refreshAgentList(
    repo: ChatRepository,
    agents: MutableState<List<ServerLine.Agent>>,
) = refreshAgents(repo, agents)
