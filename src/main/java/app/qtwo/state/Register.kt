package app.qtwo.state

import app.qtwo.protocol.Protocol
import app.qtwo.protocol.Q2Client

/// `register`. Returns the server's Proof.
suspend fun register(client: Q2Client, login: String, key: String): Protocol.Proof =
  client.register(login, key)
