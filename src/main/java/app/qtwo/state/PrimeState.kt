package app.qtwo.state

import app.qtwo.protocol.Prime
import app.qtwo.protocol.Q2Client

/// `prime-state`. Returns the server's Prime state.
suspend fun primeState(client: Q2Client): Prime.State? = client.prime()
