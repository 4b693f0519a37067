package app.qtwo.ui

import androidx.compose.runtime.MutableState
import app.qtwo.protocol.ServerLine
import app.qtwo.state.ChatRepository

/** Refresh the agent list. Errors bubble to the caller. */
internal suspend fun refreshAgents(
    repo: ChatRepository,
    agents: MutableState<List<ServerLine.Agent>>,
) = refresh(repo, agents)
