/*
 * Passes the email and the handle to the client's email call, returning nothing.
 */
package app.qtwo.state

import app.qtwo.protocol.Q2Client

internal class SendEmailCodeCall(private val email: String, private val handle: String) { suspend operator fun invoke(client: Q2Client) { client.email(email, handle) } }
