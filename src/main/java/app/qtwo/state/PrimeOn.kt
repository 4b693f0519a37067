package app.qtwo.state

import app.qtwo.protocol.Q2Client

/// `prime-on`. Enables Prime and returns the server's response string.
suspend fun primeOn(client: Q2Client): String = client.primeOn()
