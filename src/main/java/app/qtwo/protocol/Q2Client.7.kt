/*
 * Builds one-line text commands for host, agent-permission and notification settings, and passes
 * each to ok, which returns a first reply line and a list of parsed lines. Agent and target names
 * are trimmed and lowercased before sending.
 */
package app.qtwo.protocol

import java.io.IOException

class Q2Client {
    suspend fun hostSet(agent: String, provider: String, model: String?, key: String?): Host.Info {
        if (key != null)
            // The key is placed inside a single command line, so a line break in it fails here.
            require('\n' !in key && '\r' !in key) { "The key is one line" }
        val target = agent.trim().lowercase()
        val modelPart = model?.let { " $it" }.orEmpty()
        // With model "m1" and key " abc ", this sends "HOST SET bot p m1 :abc".
        val keyPart = key?.let { " :${it.trim()}" }.orEmpty()
        val (line, _) = ok("HOST SET $target $provider$modelPart$keyPart")
        return Host.parseInfo(line) ?: throw IOException("unexpected HOST reply")
    }

    suspend fun hostPrompt(agent: String, prompt: String) {
        val target = agent.trim().lowercase()
        // Unlike the key, the prompt is passed through Protocol.escape instead of being checked
        // for line breaks.
        ok("HOST PROMPT $target :${Protocol.escape(prompt.trim())}")
    }

    suspend fun hostDel(agent: String) {
        val target = agent.trim().lowercase()
        ok("HOST DEL $target")
    }

    /**
     * Only Allowed lines are kept, and other reply lines are dropped.
     */
    suspend fun agentAllowed(agent: String): List<ServerLine.Allowed> =
        ok("AGENT ALLOWED ${agent.trim().lowercase()}").second.filterIsInstance<ServerLine.Allowed>()

    suspend fun agentAllow(agent: String, target: String) {
        ok("AGENT ALLOW ${agent.trim().lowercase()} ${target.trim().lowercase()}")
    }

    suspend fun agentDeny(agent: String, target: String) {
        ok("AGENT DENY ${agent.trim().lowercase()} ${target.trim().lowercase()}")
    }

    @Throws(IOException::class)
    suspend fun notify(on: Boolean? = null, preview: Boolean? = null): Protocol.NotifySetting {
        // Null arguments are left out, so notify() sends a bare NOTIFY and notify(on = false)
        // sends "NOTIFY off".
        val args = listOfNotNull(
            on?.let { if (it) "on" else "off" },
            preview?.let { if (it) "preview" else "private" }
        )
        val (line, _) = ok((listOf("NOTIFY") + args).joinToString(" "))
        return Protocol.parseNotify(line) ?: throw IOException("unexpected NOTIFY reply")
    }

}
