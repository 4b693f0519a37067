/*
 * Removes the agent by address from the repository as a whole, then returns true.
 */
package app.qtwo.ui

import app.qtwo.protocol.ServerLine
import app.qtwo.state.ChatRepository

internal class AgentRemoveAction(private val repo: ChatRepository, private val agent: ServerLine.Agent) {
    suspend operator fun invoke(): Boolean {
        repo.removeAgent(agent.addr)
        return true
    }
}
