/*
 * Lists a room's members by delegating directly to the client's who call.
 */
package app.qtwo.state

import app.qtwo.protocol.Protocol
import app.qtwo.protocol.Q2Client

internal suspend fun Q2Client.whoRoom(room: String): List<Protocol.Member> = who(room)
