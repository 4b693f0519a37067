/*
 * Keeps one authenticated Q2 connection alive and reconnects when it drops. start() launches
 * runLoop, which resolves endpoints on each pass and tries them in order until one connects and
 * passes hello. It then rejoins the tracked rooms, publishes Online and waits for the close
 * callback while a pinger runs. After a failure it publishes Waiting and sleeps with exponential
 * backoff, which retryNow can cut short. A 401 is fatal and ends the loop, while events, state and
 * rooms are shared with callers through flows.
 */
package app.qtwo.protocol

import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Behaviour-level Q2 connection with automatic reconnect.
 *
 * Endpoints are (re)resolved on every attempt via [endpoints].
 */
class ChatSession(
    private val endpoints: () -> List<Endpoint>,
    private val addr: String,
    private val token: String,
    private val scope: CoroutineScope,
    private val transport: Transport = platformTransport(),
    private val pingIntervalMs: Long = 60_000,
    private val minBackoffMs: Long = 1_000,
    private val maxBackoffMs: Long = 60_000,
    private val connectTimeoutMs: Int = 15_000,
) {
    /**
     * Written by the IO loop and read from call(), isOnline and stop() on other threads.
     */
    @Volatile private var client: Q2Client? = null
    private var job: Job? = null

    private val _state = MutableStateFlow<ConnState>(ConnState.Idle)
    val state: StateFlow<ConnState> = _state.asStateFlow()

    /**
     * tryEmit from the transport callback never suspends; once 512 lines are queued for slow
     * collectors, the oldest are dropped.
     */
    private val _events = MutableSharedFlow<ServerLine>(
        replay = 0, extraBufferCapacity = 512, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val events: SharedFlow<ServerLine> = _events.asSharedFlow()

    private val _rooms = MutableStateFlow<Set<String>>(emptySet())
    val rooms: Set<String> get() = _rooms.value

    val isOnline: Boolean get() = client?.isOpen() == true
    val me: String get() = addr

    fun addRoom(room: String) = _rooms.update { it + room }
    fun removeRoom(room: String) = _rooms.update { it - room }

    fun start() {
        // Calling start() twice while running is a no-op, so only one loop ever owns client.
        if (job?.isActive == true) return
        job = scope.launch(Dispatchers.IO) { runLoop() }
    }

    fun stop() {
        job?.cancel(); job = null
        val c = client
        // quit runs on its own coroutine so stop() returns without waiting on the network.
        if (c != null) scope.launch(Dispatchers.IO) { c.quit() }
        client = null
        _state.value = ConnState.Idle
    }

    /** Cut the current backoff wait short and reconnect now. */
    fun retryNow() { wake.complete(Unit) }

    /**
     * Replaced before every backoff sleep, so retryNow only wakes the current wait.
     */
    private var wake = CompletableDeferred<Unit>()

    /** Run [block] against the live client, if any. */
    suspend fun <T> call(block: suspend (Q2Client) -> T): T = withContext(Dispatchers.IO) {
        // Fails fast with IOException when offline or when the socket has already closed.
        val c = client?.takeIf { it.isOpen() } ?: throw IOException("not connected")
        block(c)
    }

    private suspend fun runLoop() {
        var attempt = 0
        while (coroutineContext.isActive) {
            attempt++
            val eps = endpoints()
            var lastErr: String = "no endpoint"
            var wasOnline = false
            for (ep in eps) {
                _state.value = ConnState.Connecting(ep, attempt)
                var disconnect: CompletableDeferred<Throwable?>
                val c = try {
                    disconnect = CompletableDeferred()
                    Q2Client.connect(
                        ep, transport, connectTimeoutMs,
                        onEvent = { _events.tryEmit(it) },
                        onClosed = { disconnect.complete(it) },
                    )
                } catch (e: CancellationException) {
                    throw e // stop() ended the loop: no further endpoint is tried
                } catch (e: Exception) {
                    // Only the last endpoint's connect error survives to the Waiting state.
                    lastErr = "${ep.host}: ${e.message ?: e::class.simpleName}"
                    continue
                }
                try {
                    val info = c.hello(addr, token, false, true, true)
                    for (r in info.rooms) addRoom(r)
                    // rooms returns an immutable snapshot, so removeRoom during this loop doesn't
                    // disturb iteration; a 400 or 403 join drops the room from the set.
                    for (r in rooms) try { c.join(r) } catch (e: ProtocolException) {
                        if (e.code == 403 || e.code == 400) removeRoom(r)
                    }
                    client = c
                    // Resets the failure count so the next outage backs off from the minimum
                    // again.
                    attempt = 0
                    wasOnline = true
                    _state.value = ConnState.Online(ep, info)
                    // Keepalive ping loop.
                    val pinger = scope.launch(Dispatchers.IO) {
                        while (isActive) {
                            delay(pingIntervalMs)
                            // A failed ping closes the client.
                            try { c.ping("keepalive") } catch (e: Exception) { c.close() }
                        }
                    }
                    // Suspends until onClosed fires, carrying the cause, or null for a clean
                    // close.
                    // The pinger is cancelled also when stop() cancels this wait.
                    val cause = try { disconnect.await() } finally { pinger.cancel() }
                    client = null
                    lastErr = cause?.message ?: "connection closed"
                    // Any failure after connect skips the remaining endpoints until the next pass.
                    break // drop to backoff, then retry
                } catch (e: ProtocolException) {
                    c.close()
                    if (e.code == 401) {
                        _state.value = ConnState.AuthFailed(e.text)
                        // Returning ends the job and leaves AuthFailed as the final state.
                        return // fatal: stop reconnecting
                    }
                    lastErr = e.message ?: "error"
                    break
                } catch (e: Exception) {
                    c.close()
                    lastErr = e.message ?: e::class.simpleName ?: "error"
                    break
                }
            }
            if (!coroutineContext.isActive) return
            val n = if (wasOnline) 1 else attempt.coerceAtLeast(1)
            // The shift is capped at 6, so with the 1000 ms minimum: n=1 gives 1000, n=3 gives
            // 4000, and n≥7 gives 64000, which is clamped to 60000.
            val backoff = (minBackoffMs shl (n - 1).coerceAtMost(6)).coerceAtMost(maxBackoffMs)
            _state.value = ConnState.Waiting(lastErr, backoff, n)
            wake = CompletableDeferred()
            // Sleeps the full backoff unless retryNow completes wake first.
            withTimeoutOrNull(backoff) { wake.await() }
        }
    }
}
