/*
 * Forwards every session event to onEvent, tagged with the account's address.
 */
package app.qtwo.state

import app.qtwo.protocol.ChatSession

internal suspend fun ChatRepository.observeEvents(session: ChatSession, acc: Account) {
    session.events.collect { onEvent(acc.addr, it) }
}
