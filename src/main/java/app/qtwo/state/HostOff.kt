/*
 * Stops hosting an agent by passing its name to the client's hostDel.
 */
package app.qtwo.state

import app.qtwo.protocol.Q2Client

internal suspend fun Q2Client.hostOff(agent: String) {
    hostDel(agent)
}
