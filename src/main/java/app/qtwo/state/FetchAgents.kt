package app.qtwo.state

import app.qtwo.protocol.Q2Client
import app.qtwo.protocol.ServerLine

// the agent directory
internal suspend fun Q2Client.fetchAgents(): List<ServerLine.Agent> = agents()
