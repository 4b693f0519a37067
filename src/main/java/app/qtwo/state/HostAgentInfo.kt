/*
 * Hosts the named agent with the provider through hostSet; a key of only whitespace trims to an
 * empty string, not null.
 */
package app.qtwo.state

import app.qtwo.protocol.Host
import app.qtwo.protocol.Q2Client

// set up a hosted agent; the trimmed key is sent only when the provider needs one
internal suspend fun Q2Client.hostAgentInfo(name: String, provider: Host.Provider, key: String?): Host.Info {
    val trimmedKey = key?.trim()
    return hostSet(name, provider.id, null, if (provider.needsKey) trimmedKey else null)
}
