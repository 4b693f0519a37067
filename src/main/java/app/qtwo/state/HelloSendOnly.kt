/*
 * Signs in by passing both arguments to hello with the flag fixed to true.
 */
package app.qtwo.state

import app.qtwo.protocol.Protocol
import app.qtwo.protocol.Q2Client

internal suspend fun Q2Client.helloSendOnly(addr: String, token: String): Protocol.Hello = hello(addr, token, true)
