package app.qtwo.state

import app.qtwo.protocol.Q2Client
import app.qtwo.protocol.ServerLine

/// Returns the current set of blocked entries for this account.
suspend fun refreshBlocked(client: Q2Client): List<ServerLine.Blocked> = client.blocks()
