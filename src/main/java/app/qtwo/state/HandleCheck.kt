/*
 * Wraps one handle string as a deferred client call that yields the client's String reply.
 */
package app.qtwo.state

import app.qtwo.protocol.Q2Client

// Suspending network effects. Each is a (Q2Client) -> R that describes one
// outbound request.

internal class HandleCheck(
        private val handle: String,
) : suspend (Q2Client) -> String {
        /**
         * Nothing is sent until a caller invokes this with a client.
         */
        override suspend fun invoke(client: Q2Client) = client.handle(handle)
}
