/*
 * Reports the address, optional message id and reason through the client, returning its Long
 * result.
 */
package app.qtwo.state

import app.qtwo.protocol.Q2Client

internal class ReportCall(private val addr: String, private val msgId: Long?, private val reason: String) { suspend operator fun invoke(client: Q2Client): Long = client.report(addr, msgId, reason) }
