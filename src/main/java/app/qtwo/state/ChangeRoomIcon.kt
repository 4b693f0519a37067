/*
 * Sets a room's icon by delegating to setRoomIcon, returning RoomInfo.
 */
package app.qtwo.state

import app.qtwo.protocol.Q2Client
import app.qtwo.protocol.ServerLine

internal suspend fun Q2Client.changeRoomIcon(room: String, icon: String?): ServerLine.RoomInfo? = setRoomIcon(room, icon)
