package app.qtwo.protocol

/**
 * Waits for the result of [p]: a line and the lines that came with it.
 */
internal suspend fun awaitPending(p: Q2Client.Pending): Pair<ServerLine, List<ServerLine>> = p.result.await()
