/*
 * Links a device by passing the address and code to claim and returning its string result.
 */
package app.qtwo.state

import app.qtwo.protocol.Q2Client

internal suspend fun Q2Client.linkDeviceToken(addr: String, code: String): String = claim(addr, code)
