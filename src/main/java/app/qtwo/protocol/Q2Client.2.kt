/*
 * Sends single-line text commands over a Connection and suspends until each reply arrives, with
 * REGISTER, DNSSETUP and VERIFY helpers built on top. raw writes each command under a mutex and
 * queues its Pending waiter in the same critical section, so queue order always matches the order
 * commands hit the wire; raw itself only awaits the waiter's deferred. ok turns a reply into its
 * text, throwing on Err or any other line kind, and the public helpers normalise the address and
 * hand that text to Protocol parsers.
 */
package app.qtwo.protocol

import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

/**
 * Minimal Q2 client: pipelined commands, replies matched to waiters in arrival order.
 */
class Q2Client(private val conn: Connection) {

    /**
     * listWord names the list a reply carries, or is null when the reply has no list.
     */
    private class Pending(val command: String, val listWord: String?) {
        val result = CompletableDeferred<Pair<ServerLine, List<ServerLine>>>()
    }

    private val lock = Mutex()                  // serializes write + waiter registration
    private val pending = ArrayDeque<Pending>() // FIFO: waiters in command order
    @Volatile
    private var closed = false

    /** Send one command, await its reply. listWord -> reply is a list; no reply within
     *  timeoutMs -> connection closed and NetworkException(Timeout). Closed -> IOException. */
    suspend fun raw(command: String, timeoutMs: Long): Pair<ServerLine, List<ServerLine>> {
        require(!command.contains('\n') && !command.contains('\r')) { "command must be one line" }
        // The verb is uppercased, so "role list" matches ROLE and then startsWith("ROLE LIST")
        // gives "assigned", while "role set" gives null.
        val verb = command.substringBefore(' ').uppercase()
        // List replies per command.
        val listWord: String? = when (verb) {
            "KNOCKS" -> "knocks"
            "DEVICES" -> "devices"
            "ROLE" -> if (command.uppercase().startsWith("ROLE LIST")) "assigned" else null
            "AGENT" -> if (command.uppercase().startsWith("AGENT ALLOWED ")) "allowed" else null
            "ROLES" -> "roles"
            "ROOMINFO", "ROOMSET" -> "roominfo"
            "AGENTS" -> "agents"
            "BLOCKS" -> "blocks"
            "HISTORY" -> "history"
            else -> null
        }
        val p = Pending(command, listWord)
        // Queueing and writing under one lock keeps two concurrent callers from writing in one
        // order but queueing in the other.
        lock.withLock {
            if (closed) throw IOException("not connected")
            pending.addLast(p)
            try {
                conn.write((command + "\r\n").encodeToByteArray())
            } catch (e: Exception) {
                // A failed write drops its waiter so no later reply is matched to a command that
                // was never sent.
                pending.remove(p)
                throw e
            }
        }
        // withTimeout: a reply that never comes must not hang the caller forever —
        // give up as a timeout and drop the connection.
        return try {
            withTimeout(timeoutMs) { p.result.await() }
        } catch (e: TimeoutCancellationException) {
            close()
            throw NetworkException(NetError.Timeout, "no reply to ${command.substringBefore(' ')} in ${timeoutMs}ms")
        }
    }

    /**
     * Defaults to 20 s, which register uses, while DNSSETUP gets 30 s and VERIFY 45 s.
     */
    private suspend fun ok(command: String, timeoutMs: Long = 20_000): Pair<String, List<ServerLine>> {
        val (line, msgs) = raw(command, timeoutMs)
        return when (line) {
            is ServerLine.Ok -> line.text to msgs
            is ServerLine.Err -> throw ProtocolException(line.code, line.text)
            else -> throw IOException("unexpected reply: $line")
        }
    }

    suspend fun register(addr: String, key: String? = null): Protocol.Proof {
        val cmd = "REGISTER ${addr.trim().lowercase()}${key?.let { " $it" } ?: ""}"
        val (text, _) = ok(cmd)
        return Protocol.parseRegister(text) ?: throw IOException("unexpected REGISTER reply")
    }

    suspend fun dnsSetup(addr: String, value: String): Protocol.DnsSetup {
        val (text, _) = ok("DNSSETUP ${addr.trim().lowercase()} $value", timeoutMs = 30_000)
        return Protocol.parseDnsSetup(text) ?: throw IOException("unexpected DNSSETUP reply")
    }

    /** VERIFY gets a longer timeout than the default. */
    suspend fun verify(addr: String, key: String? = null): String {
        val cmd = "VERIFY ${addr.trim().lowercase()}${key?.let { " $it" } ?: ""}"
        val (line, _) = ok(cmd, timeoutMs = 45_000)
        return Protocol.parseToken(line) ?: throw IOException("unexpected VERIFY reply")
    }

}
