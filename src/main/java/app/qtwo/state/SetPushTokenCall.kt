/*
 * Registers the token's platform, app id and value through deviceAdd, returning its Long.
 */
package app.qtwo.state

import app.qtwo.protocol.Q2Client

internal class SetPushTokenCall(private val token: PushToken) { suspend operator fun invoke(client: Q2Client): Long = client.deviceAdd(token.platform, token.appId, token.token) }
