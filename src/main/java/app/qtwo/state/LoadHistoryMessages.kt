/*
 * Loads a target's recent messages as a list through the client's history call.
 */
package app.qtwo.state

import app.qtwo.protocol.Message
import app.qtwo.protocol.Q2Client

// history fetch, up to 100 messages
internal suspend fun Q2Client.loadHistoryMessages(target: String): List<Message> {
    return history(target, 100)
}
