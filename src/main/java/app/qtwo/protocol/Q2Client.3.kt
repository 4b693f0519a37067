/*
 * Builds one-line text commands, normalizes their arguments and sends each through ok, using the
 * first element of its result as the reply line. Methods that return a value pass that reply to a
 * Protocol parser and throw IOException when the parser returns null, so callers never get null.
 */
package app.qtwo.protocol

import java.io.IOException

class Q2Client {

    /** Sends `CLAIM` for [addr] with [code], whitespace removed; returns the token parsed from the reply. */
    suspend fun claim(addr: String, code: String): String {
        // Every whitespace character is removed from the claim code, so "12 34" is sent as "1234",
        // while the address is only trimmed and lowercased.
        val reply = ok("CLAIM ${addr.trim().lowercase()} ${code.filterNot { it.isWhitespace() }}").first
        return Protocol.parseToken(reply) ?: throw IOException("unexpected CLAIM reply")
    }

    /** Sends `HANDLE` for [handle]; returns the value parsed from the reply. */
    suspend fun handle(handle: String): String {
        val reply = ok("HANDLE ${handle.trim().lowercase()}").first
        return Protocol.parseAvailable(reply) ?: throw IOException("unexpected HANDLE reply")
    }

    /** Sends `EMAIL` for [email], followed by [handle] when it is not blank. */
    suspend fun email(email: String, handle: String? = null) {
        // A null or blank handle leaves just the email. This is the only command that passes an
        // explicit 45_000 ms timeout to ok.
        ok("EMAIL ${email.trim().lowercase()}${if (!handle.isNullOrBlank()) " ${handle.trim().lowercase()}" else ""}", timeoutMs = 45_000)
    }

    /** Sends the challenge [code] for [email]; returns the pair parsed from the reply. */
    suspend fun code(email: String, code: String): Pair<String, String> {
        // The code is trimmed but, unlike the email, keeps its case.
        val reply = ok("CODE ${email.trim().lowercase()} ${code.trim()}").first
        return Protocol.parseEmailToken(reply) ?: throw IOException("unexpected CODE reply")
    }

    /** Sends one `HELLO` line with [addr], the one-word [token] and the requested options. */
    suspend fun hello(
        addr: String,
        token: String,
        sendOnly: Boolean = false,
        receipts: Boolean = false,
        roomInfo: Boolean = false,
    ): Protocol.Hello {
        // Fails with IllegalArgumentException before anything is sent, because a space in the
        // token would split it into extra words on the HELLO line.
        require(!token.any { it.isWhitespace() } && token.isNotEmpty()) { "token must be one word" }
        // Option words follow in a fixed order: sendOnly plus roomInfo gives "HELLO a@b tok
        // send-only roominfo".
        return Protocol.parseHello(
            ok(
                "HELLO ${addr.trim().lowercase()} $token" +
                    (if (sendOnly) " send-only" else "") +
                    (if (receipts) " receipts" else "") +
                    (if (roomInfo) " roominfo" else ""),
            ).first,
        ) ?: throw IOException("unexpected HELLO reply")
    }

    /** Enters [room]. */
    suspend fun join(room: String) {
        ok("JOIN ${room.trim().lowercase()}")
    }

    /** Leaves [room]. */
    suspend fun part(room: String) {
        ok("PART ${room.trim().lowercase()}")
    }

    /** Invites [addr] to [room]. */
    suspend fun invite(room: String, addr: String) {
        ok("INVITE ${room.trim().lowercase()} ${addr.trim().lowercase()}")
    }
}
