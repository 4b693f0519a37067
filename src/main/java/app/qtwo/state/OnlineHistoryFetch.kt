/*
 * Requests history for the given id, always passing 50 as the second argument.
 */
package app.qtwo.state

import app.qtwo.protocol.Message
import app.qtwo.protocol.Q2Client

suspend fun onlineHistoryFetch(client: Q2Client, id: String): List<Message> =
  client.history(id, 50)
