/*
 * Trims and lowercases the address before verifying, so " Abc" and "abc" match.
 */
package app.qtwo.state

import app.qtwo.protocol.Q2Client

internal suspend fun Q2Client.verifyAddr(addr: String, key: String): String = verify(addr.trim().lowercase(), key)
