/*
 * Delegates to the client's part call, and any exception it throws reaches the caller uncaught.
 */
package app.qtwo.state

import app.qtwo.protocol.Q2Client

/// Leaves a room.
suspend fun partRoom(client: Q2Client, room: String) {
    client.part(room)
}
