/*
 * Sets an agent's role in one chat, then returns false.
 */
package app.qtwo.ui

import app.qtwo.protocol.ServerLine
import app.qtwo.state.ChatRepository

internal class AgentSetRoleAction(private val repo: ChatRepository, private val agent: ServerLine.Agent, private val chat: String,
    private val pick: String?) {
    suspend operator fun invoke(): Boolean {
        // A null pick is sent as the string "none".
        repo.setRole(agent.addr, chat, pick ?: "none")
        return false
    }
}
