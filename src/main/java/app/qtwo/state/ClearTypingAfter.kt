/*
 * Clears one sender's typing indicator in a conversation after a delay.
 */
package app.qtwo.state

import kotlinx.coroutines.delay

// Clears the typing indicator after the delay, but only if it still holds the same time (no newer
// update has replaced it).
internal suspend fun ChatRepository.clearTypingAfter(seconds: Int, conv: String, from: String, until: Long) {
    // Seconds are widened to Long before multiplying, so 3 gives 3000 ms.
    delay(seconds * 1000L)
    val cur = _typing.value[conv]?.get(from)
    if (cur == until) setTyping(conv, from, 0)
}
