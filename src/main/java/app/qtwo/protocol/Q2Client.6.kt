/*
 * Sends text commands for devices, agents, Prime and hosting through ok, then turns the reply's
 * first string into typed results with the Protocol, Prime and Host parsers, or keeps only the
 * listed lines of one type. Names and addresses are trimmed and lowercased before sending. An
 * unparseable reply raises IOException, and ProtocolException passes through except where a status
 * code means absence.
 */
package app.qtwo.protocol

import java.io.IOException

class Q2Client {
    /* Devices listed in the DEVICES reply. */
    suspend fun devices(): List<ServerLine.Device> =
        ok("DEVICES").second.filterIsInstance<ServerLine.Device>()

    /* Adds an agent under the given name and returns the server's claim. */
    suspend fun agentAdd(name: String): Protocol.AgentClaim {
        return Protocol.parseAgentClaim(ok("AGENT ADD ${name.trim().lowercase()}").first)
            ?: throw IOException("unexpected AGENT reply")
    }

    /**
     * The reply is discarded, so failure shows only as an exception from ok.
     */
    suspend fun agentDel(addr: String) { ok("AGENT DEL ${addr.trim().lowercase()}") }

    suspend fun agents(): List<ServerLine.Agent> =
        ok("AGENTS seen hosted").second.filterIsInstance<ServerLine.Agent>()

    /* The Prime state, or `null` on a 400 reply; any other failure is rethrown. */
    suspend fun prime(): Prime.State? =
        try {
            Prime.parseState(ok("PRIME").first)
        } catch (e: ProtocolException) {
            if (e.code == 400) null else throw e
        }
    /**
     * Takes the first non-space token after "prime", so a reply such as "prime abc on" returns
     * "abc".
     */
    suspend fun primeOn(): String =
        Regex("^prime (\\S+) on").find(ok("PRIME ON").first)?.groupValues?.get(1)
            ?: throw IOException("unexpected PRIME reply")
    suspend fun primeOff() { ok("PRIME OFF") }

    /* Requests a hosting offer from the server. */
    suspend fun hostOffer(): Host.Offer =
        Host.parseOffer(ok("HOST OFFER").first) ?: throw IOException("unexpected HOST reply")

    /* The hosted session for the agent, or `null` on a 404 reply;
     * any other failure is rethrown. */
    suspend fun host(agent: String): Host.Info? =
        try {
            Host.parseInfo(ok("HOST ${agent.trim().lowercase()}").first)
        } catch (e: ProtocolException) {
            if (e.code == 404) null else throw e
        }
}
