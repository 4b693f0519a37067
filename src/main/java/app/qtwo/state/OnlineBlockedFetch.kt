/*
 * Returns the blocked list from a single client blocks call, unfiltered and uncached.
 */
package app.qtwo.state

import app.qtwo.protocol.Q2Client
import app.qtwo.protocol.ServerLine

suspend fun onlineBlockedFetch(client: Q2Client): List<ServerLine.Blocked> = client.blocks()
