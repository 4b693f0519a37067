/*
 * Mirrors each session connection state into the repository and runs onOnline for every Online
 * state.
 */
package app.qtwo.state

import app.qtwo.protocol.ChatSession
import app.qtwo.protocol.ConnState

internal suspend fun ChatRepository.observeConnState(session: ChatSession) {
    session.state.collect { st ->
        _conn.value = st
        if (st is ConnState.Online) onOnline(session, st)
    }
}
