package app.qtwo.state

import app.qtwo.protocol.Q2Client

/** Allowlist an agent addr inside a room. */

internal suspend fun Q2Client.allowAgentIn(agentAddr: String, room: String) = agentAllow(agentAddr, room)
