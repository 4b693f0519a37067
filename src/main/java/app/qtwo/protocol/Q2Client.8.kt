/*
 * Builds single-line text commands for roles, blocks, reports and account deletion, trimming and
 * lowercasing every address, room and role argument before sending it. The list queries keep only
 * the reply items of the expected ServerLine subtype and ignore everything else, while REPORT
 * reads its result from the reply text instead.
 */
package app.qtwo.protocol

import java.io.IOException

class Q2Client {

    suspend fun roleDefs(): List<ServerLine.RoleDef> = try {
        ok("ROLES").second.filterIsInstance<ServerLine.RoleDef>()
    } catch (e: ProtocolException) {
        // A 400 reply means the node has no role definitions to list.
        if (e.code == 400) emptyList() else throw e
    }

    suspend fun assigned(room: String): List<ServerLine.Assigned> =
        ok("ROLE LIST ${room.trim().lowercase()}").second.filterIsInstance<ServerLine.Assigned>()

    suspend fun setRole(agent: String, room: String, role: String) {
        ok("ROLE SET ${agent.trim().lowercase()} ${room.trim().lowercase()} ${role.trim().lowercase()}")
    }

    suspend fun block(addr: String) {
        ok("BLOCK ${addr.trim().lowercase()}")
    }

    suspend fun unblock(addr: String) {
        ok("UNBLOCK ${addr.trim().lowercase()}")
    }

    suspend fun blocks(): List<ServerLine.Blocked> =
        ok("BLOCKS").second.filterIsInstance<ServerLine.Blocked>()

    /** Sends a REPORT and returns the id the node assigned to it. */
    suspend fun report(addr: String, msgId: Long? = null, reason: String = ""): Long {
        // The reason travels as a single trailing parameter, so line breaks are flattened and it is capped.
        val r = reason.replace('\r', ' ').replace('\n', ' ').trim().take(500)
        // For example, report(" Bob", 7, "spam\nlinks") sends "REPORT bob 7 :spam links", while a
        // null msgId and a blank reason send just "REPORT bob".
        val text = ok(
            "REPORT ${addr.trim().lowercase()}${msgId?.let { " $it" } ?: ""}${if (r.isNotEmpty()) " :$r" else ""}"
        ).first
        // A reply such as "reported 42" returns 42, and a reply that does not begin that way
        // throws IOException.
        return Regex("^reported (\\d+)").find(text)?.groupValues?.get(1)?.toLong()
            ?: throw IOException("unexpected REPORT reply")
    }

    suspend fun deleteAccount(addr: String) {
        ok("ACCOUNT DELETE ${addr.trim().lowercase()}")
    }

}
