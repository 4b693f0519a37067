package app.qtwo.state

import app.qtwo.protocol.Q2Client

/** Block an address. */

internal suspend fun Q2Client.blockAddr(addr: String) = block(addr)
