package app.qtwo.state

import app.qtwo.protocol.Q2Client
import app.qtwo.protocol.ServerLine

/** Role assignments in a room. */

internal suspend fun Q2Client.listChatRoles(room: String): List<ServerLine.Assigned> = assigned(room)
