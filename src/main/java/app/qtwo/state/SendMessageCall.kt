/*
 * Sends the text to the target through the client's msg call and returns its Long.
 */
package app.qtwo.state

import app.qtwo.protocol.Q2Client

internal class SendMessageCall(private val target: String, private val text: String) { suspend operator fun invoke(client: Q2Client): Long = client.msg(target, text) }
