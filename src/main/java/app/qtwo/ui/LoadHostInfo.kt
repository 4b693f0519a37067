package app.qtwo.ui

import androidx.compose.runtime.MutableState
import app.qtwo.protocol.Host
import app.qtwo.protocol.ServerLine
import app.qtwo.state.ChatRepository

/**
 * Fetch host info for one peer and stash it, keyed by addr.
 */
internal suspend fun loadHostInfo(
    repo: ChatRepository,
    agent: ServerLine.Agent,
    hostFor: MutableState<Pair<String, Host.Info?>?>,
    errorState: MutableState<String?>,
) = runCatching { repo.host(agent.addr) }
    .onSuccess { hostFor.value = agent.addr to it }
    .onFailure { errorState.value = friendlyError(it) }
    .let { Unit }
