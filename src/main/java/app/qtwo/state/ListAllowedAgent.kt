package app.qtwo.state

import app.qtwo.protocol.Q2Client
import app.qtwo.protocol.ServerLine

/** The allowlist entries of an agent addr. */

internal suspend fun Q2Client.listAllowedAgent(agentAddr: String): List<ServerLine.Allowed> = agentAllowed(agentAddr)
