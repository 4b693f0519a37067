/*
 * Hosts agent n with provider p through hostSet; a key of only whitespace trims to an empty
 * string, not null.
 */
package app.qtwo.state

import app.qtwo.protocol.Host
import app.qtwo.protocol.Q2Client

// set up a hosted agent; the trimmed key is sent only when the provider needs one
internal suspend fun Q2Client.hostAgentInfo(n: String, p: Host.Provider, key: String?): Host.Info {
    val k = key?.trim()
    return hostSet(n, p.id, null, if (p.needsKey) k else null)
}
