package app.qtwo.state

import app.qtwo.protocol.Q2Client
import app.qtwo.protocol.ServerLine

/// `ROOM-INFO` with the client's default arguments. Errors propagate.
suspend fun onlineRoomInfoFetch(client: Q2Client): List<ServerLine.RoomInfo> = client.roomInfo()
