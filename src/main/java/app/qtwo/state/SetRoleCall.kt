/*
 * Assigns the role to the agent in the room through the client's setRole call.
 */
package app.qtwo.state

import app.qtwo.protocol.Q2Client

internal class SetRoleCall(private val agent: String, private val room: String, private val role: String) { suspend operator fun invoke(client: Q2Client) { client.setRole(agent, room, role) } }
