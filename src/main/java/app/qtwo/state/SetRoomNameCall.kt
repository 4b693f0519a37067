/*
 * Sets the room's name and returns the RoomInfo that setRoomName gives back.
 */
package app.qtwo.state

import app.qtwo.protocol.Q2Client
import app.qtwo.protocol.ServerLine

internal class SetRoomNameCall(private val room: String, private val name: String) { suspend operator fun invoke(client: Q2Client): ServerLine.RoomInfo? = client.setRoomName(room, name) }
