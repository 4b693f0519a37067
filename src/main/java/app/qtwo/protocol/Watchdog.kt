/*
 * Closes a connection after a delay unless the coroutine is cancelled first.
 */
package app.qtwo.protocol

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * Waits [timeoutMs], then marks [timedOut] and closes [raw].
 *
 * Closing the connection is what unblocks a read that is still waiting.
 */
internal suspend fun watchdog(
    timeoutMs: Int,
    timedOut: Ref.BooleanRef,
    raw: Connection,
) {
    delay(timeoutMs.toLong())
    // Set before close, so the woken read sees it.
    timedOut.element = true
    raw.close()
}
