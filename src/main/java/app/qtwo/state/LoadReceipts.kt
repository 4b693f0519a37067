package app.qtwo.state

import app.qtwo.protocol.Protocol
import app.qtwo.protocol.Q2Client

// read receipts for a target
internal suspend fun Q2Client.loadReceipts(target: String): Protocol.Receipts = receipts(target)
