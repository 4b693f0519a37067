/*
 * Builds each request line, sends it through ok and turns the reply into a result. Every room,
 * target or address argument is trimmed and lowercased first. Single-reply commands parse the
 * pair's first element, while room commands filter its second element for RoomInfo lines.
 */
package app.qtwo.protocol

import java.io.IOException

/**
 * Client for the server's line-based text protocol.
 *
 * A command is a request line ([Protocol]) sent through `ok`, which returns
 * the reply line together with the parsed lines that came with it.
 */
class Q2Client {
    /** Send a message; returns the server-assigned id on success. */
    suspend fun msg(target: String, text: String): Long {
            // Empty text fails with IllegalArgumentException before anything is sent.
            require(text.isNotEmpty()) { "empty message" }
            val reply = ok("MSG ${target.trim().lowercase()} :${Protocol.escape(text)}").first
            // A reply the parser cannot read becomes an IOException rather than a null id.
            return Protocol.parseSentId(reply) ?: throw IOException("unexpected MSG reply")
        }

    /** The receipts the server reports for [addr]. */
    suspend fun receipts(addr: String): Protocol.Receipts {
            val reply = ok("RECEIPTS ${addr.trim().lowercase()}").first
            return Protocol.parseReceipts(reply) ?: throw IOException("unexpected RECEIPTS reply")
        }

    /** Mark [from] as read, up to the id [upTo] when one is given. */
    suspend fun read(from: String, upTo: Long? = null) {
            // With no upTo the command has no second argument: read(" Bob ", 42) sends "READ bob
            // 42", and read("bob") sends "READ bob".
            val arg = if (upTo != null) " $upTo" else ""
            ok("READ ${from.trim().lowercase()}$arg")
        }

    /** Room details, for one [room] or for all when it is null. */
    suspend fun roomInfo(room: String? = null): List<ServerLine.RoomInfo> {
            val arg = room?.let { " ${it.trim().lowercase()}" } ?: ""
            val result = ok("ROOMINFO$arg")
            // Any second-element lines that are not RoomInfo are dropped, so the list may be
            // empty.
            return result.second.filterIsInstance<ServerLine.RoomInfo>()
        }

    /** Set a room's display name; returns the server's resulting info. */
    suspend fun setRoomName(room: String, name: String): ServerLine.RoomInfo? {
            // CR and LF become spaces so the name cannot break the request into more than one
            // line; a blank result sends the bare keyword "name".
            val clean = name.replace('\r', ' ').replace('\n', ' ').trim()
            val suffix = if (clean.isEmpty()) "name" else "name :$clean"
            val result = ok("ROOMSET ${room.trim().lowercase()} $suffix")
            // Returns null when no RoomInfo line came back.
            return result.second.filterIsInstance<ServerLine.RoomInfo>().firstOrNull()
        }

    /** Set (or clear, by passing `null` or a blank value) a room's icon. */
    suspend fun setRoomIcon(room: String, icon: String?): ServerLine.RoomInfo? {
            // A null or blank icon, such as "  ", is sent as "-".
            val value = icon?.trim()?.takeIf { it.isNotEmpty() } ?: "-"
            val result = ok("ROOMSET ${room.trim().lowercase()} icon $value")
            return result.second.filterIsInstance<ServerLine.RoomInfo>().firstOrNull()
        }

    /** The room's member list. */
    suspend fun who(room: String): List<Protocol.Member> {
        val reply = ok("WHO ${room.trim().lowercase()}").first
        return Protocol.parseWho(reply)
    }

}
