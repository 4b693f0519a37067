/*
 * Removes the agent, by address, from one chat only and returns true.
 */
package app.qtwo.ui

import app.qtwo.protocol.ServerLine
import app.qtwo.state.ChatRepository

internal class AgentRemoveFromChatAction(private val repo: ChatRepository, private val agent: ServerLine.Agent, private val chat: String) {
    suspend operator fun invoke(): Boolean {
        repo.removeAgentFromChat(agent.addr, chat)
        return true
    }
}
