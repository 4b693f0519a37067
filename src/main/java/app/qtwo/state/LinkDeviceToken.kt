/*
 * Links a device by passing a and c to claim and returning its string result.
 */
package app.qtwo.state

import app.qtwo.protocol.Q2Client

internal suspend fun Q2Client.linkDeviceToken(a: String, c: String): String = claim(a, c)
