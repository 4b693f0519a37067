/*
 * Sends a knock with a note to the target and returns the client's string reply.
 */
package app.qtwo.state

import app.qtwo.protocol.Q2Client

internal suspend fun Q2Client.knockReply(target: String, note: String): String = knock(target, note)
