/*
 * Fetches Host.Info for the given agent string through the client when invoked.
 */
package app.qtwo.state

import app.qtwo.protocol.Host
import app.qtwo.protocol.Q2Client

internal class HostLookup(private val agent: String) : suspend (Q2Client) -> Host.Info? {
        override suspend fun invoke(client: Q2Client) = client.host(agent)
}
