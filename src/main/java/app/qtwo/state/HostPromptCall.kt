/*
 * Sends a prompt to the agent named in an existing Host.Info, such as one HostLookup returns.
 */
package app.qtwo.state

import app.qtwo.protocol.Host
import app.qtwo.protocol.Q2Client

internal class HostPromptCall(
        private val info: Host.Info,
        private val prompt: String,
) : suspend (Q2Client) -> Unit {
        /**
         * Only info.agent is read.
         */
        override suspend fun invoke(client: Q2Client) = client.hostPrompt(info.agent, prompt)
}
