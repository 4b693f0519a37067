/*
 * Blocks the address through the repository and only then runs onBlocked; if anything throws, the
 * exception becomes the shown error instead.
 */
package app.qtwo.ui

import androidx.compose.runtime.MutableState
import app.qtwo.state.ChatRepository

/** The dialog's block action: block (firing only on success), keeping the dialog open on failure. */
internal suspend fun blockDialogBlockAction(
    repo: ChatRepository,
    addr: String,
    onBlocked: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        repo.block(addr).getOrThrow()
        onBlocked()
    } catch (e: Exception) {
        error.value = friendlyError(e)
    } finally {
        // Cleared on success and failure alike, re-enabling the dialog.
        busy.value = false
    }
}
