package app.qtwo.state

import app.qtwo.protocol.Q2Client

/// `DEVICE-ADD`. Hands the push token's platform, app id and token to the
/// connected Q2Client and returns the server's numeric result.
suspend fun onlineDeviceAdd(client: Q2Client, token: PushToken): Long =
    client.deviceAdd(token.platform, token.appId, token.token)
