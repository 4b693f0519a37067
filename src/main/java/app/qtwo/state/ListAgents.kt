package app.qtwo.state

import app.qtwo.protocol.Q2Client
import app.qtwo.protocol.ServerLine

/** List the agents known to the server for this client. */

internal suspend fun Q2Client.listAgents(): List<ServerLine.Agent> = agents()
