/*
 * Wraps unblock so callers get Unit whatever unblock itself returns.
 */
package app.qtwo.state

import app.qtwo.protocol.Q2Client

internal suspend fun Q2Client.unblockAddr(addr: String) { unblock(addr) }
