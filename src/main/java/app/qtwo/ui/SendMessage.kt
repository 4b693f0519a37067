/*
 * Sends text through the repository and clears the draft and knock prompt on success. Failures go
 * to the error or knock state, and sending is reset on every path.
 */
package app.qtwo.ui

import androidx.compose.runtime.MutableState
import app.qtwo.protocol.ProtocolException
import app.qtwo.state.ChatRepository

internal suspend fun sendMessage(
    repo: ChatRepository,
    id: String,
    text: String,
    isRoom: Boolean,
    draft: MutableState<String>,
    knockState: MutableState<String?>,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    try {
        repo.send(id, text)
        draft.value = ""
        knockState.value = null
    } catch (e: ProtocolException) {
        // A 403 that starts with "not connected" in a direct conversation is not shown as an
        // error; it opens the knock prompt instead.
        if (e.code == 403 && !isRoom && e.text.startsWith("not connected")) {
            // An existing value such as "sent" is kept, and "ask" is set only when the state was
            // null.
            knockState.value = knockState.value ?: "ask"
        } else {
            error.value = friendlyError(e)
        }
    } catch (e: Exception) {
        error.value = friendlyError(e)
    } finally {
        sending.value = false
    }
}
