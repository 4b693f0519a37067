/*
 * Requests DNS setup for an address and value, and returns the client's Protocol.DnsSetup result.
 */
package app.qtwo.state

import app.qtwo.protocol.Protocol
import app.qtwo.protocol.Q2Client

internal class DnsSetupCall(
        private val addr: String,
        private val value: String,
) : suspend (Q2Client) -> Protocol.DnsSetup {
        /**
         * The address is trimmed and lowercased; the value is passed unchanged.
         */
        override suspend fun invoke(client: Q2Client) =
                client.dnsSetup(addr.trim().lowercase(), value)
}
