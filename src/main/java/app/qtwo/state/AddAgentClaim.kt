package app.qtwo.state

import app.qtwo.protocol.Protocol
import app.qtwo.protocol.Q2Client

/** Mint an agent with the given name and return its claim. */
internal suspend fun Q2Client.addAgentClaim(name: String): Protocol.AgentClaim = agentAdd(name)
