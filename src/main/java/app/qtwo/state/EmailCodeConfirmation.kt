/*
 * Holds an email and the code, and forwards both to client.code for a pair of Strings.
 */
package app.qtwo.state

import app.qtwo.protocol.Q2Client

internal class EmailCodeConfirmation(
        private val email: String,
        private val code: String,
) : suspend (Q2Client) -> Pair<String, String> {
        override suspend fun invoke(client: Q2Client) = client.code(email, code)
}
