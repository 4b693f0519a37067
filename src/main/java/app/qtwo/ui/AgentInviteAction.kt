/*
 * Gets a fresh agent code from the repository and hands invite instructions built from it to the
 * copy callback, reading the server host at the moment of the call.
 */
package app.qtwo.ui

import androidx.compose.runtime.State
import app.qtwo.protocol.ServerLine
import app.qtwo.state.AgentInstructions
import app.qtwo.state.ChatRepository
import app.qtwo.state.ServerSettings

internal class AgentInviteAction(private val repo: ChatRepository, private val agent: ServerLine.Agent,
    private val copy: (String, String, Boolean) -> Unit, private val me: String, private val chat: String,
    private val serverState: State<ServerSettings>, private val isRoom: Boolean) {
    suspend operator fun invoke(): Boolean {
        // Gets a new code for the agent and copies the invite text; the chat is only passed for rooms.
        val claim = repo.newAgentCode(agent)
        copy("QueueTwo agent invite",
            AgentInstructions.text(me, claim, serverState.value.host, if (isRoom) chat else null), true)
        // Reports false, whereas both removal actions report true.
        return false
    }
}
