package app.qtwo.state

import app.qtwo.protocol.Q2Client

/** Remove an agent addr from a room's allowlist. */

internal suspend fun Q2Client.denyAgentIn(agentAddr: String, room: String) = agentDeny(agentAddr, room)
