/*
 * Deletes the agent at the stored address through the client's agentDel call, returning nothing.
 */
package app.qtwo.state

import app.qtwo.protocol.Q2Client

internal class RemoveAgentCall(private val addr: String) { suspend operator fun invoke(client: Q2Client) { client.agentDel(addr) } }
