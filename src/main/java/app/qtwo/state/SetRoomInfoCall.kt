/*
 * Sets the room's name to n and returns the RoomInfo that setRoomName gives back.
 */
package app.qtwo.state

import app.qtwo.protocol.Q2Client
import app.qtwo.protocol.ServerLine

internal class SetRoomInfoCall(private val room: String, private val n: String) { suspend operator fun invoke(client: Q2Client): ServerLine.RoomInfo? = client.setRoomName(room, n) }
