package app.qtwo.state

import app.qtwo.protocol.Q2Client

/// `prime-off`. Disables Prime for this account.
suspend fun primeOff(client: Q2Client) { client.primeOff() }
