/*
 * Sends a knock with a note through the repository and records the outcome in the shared knock and
 * error states.
 */
package app.qtwo.ui

import androidx.compose.runtime.MutableState
import app.qtwo.state.ChatRepository

private suspend fun knockConversation(
    repo: ChatRepository,
    id: String,
    note: String,
    error: MutableState<String?>,
    knockState: MutableState<String?>,
) {
    // Clears the earlier error so that only this attempt's failure is shown.
    error.value = null
    try {
        val refused = repo.knock(id, note).onFailure { error.value = friendlyError(it) }.isFailure
        // A refused knock resets the state to null, and an accepted one sets it to "sent".
        knockState.value = if (!refused) "sent" else null
    } catch (e: Exception) {
        error.value = friendlyError(e)
    }
}
