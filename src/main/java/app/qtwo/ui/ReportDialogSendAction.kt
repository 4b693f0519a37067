/*
 * Joins the reason and trimmed details into one detail string, sends the report with the block
 * choice, then marks it sent or shows the error.
 */
package app.qtwo.ui

import androidx.compose.runtime.MutableState
import app.qtwo.state.ChatRepository

/**
 * The dialog's send: report with the composed detail, and optionally block in the same confirm;
 * on success flip to [sent], on failure show the error and leave the dialog open.
 */
suspend fun reportDialogSendAction(
    repo: ChatRepository,
    addr: String,
    msgId: Long?,
    reason: MutableState<String>,
    details: MutableState<String>,
    alsoBlock: MutableState<Boolean>,
    sent: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // "{reason}: {details}", skipping empty parts.
        val detail = listOf(reason.value, details.value.trim())
            .filter { it.isNotEmpty() }.joinToString(": ")
        // Only details is trimmed: reason "Spam" with details " ads " gives "Spam: ads", and both
        // empty gives "".
        repo.report(addr, msgId, detail, alsoBlock.value)
        // Reached only if report returned without throwing.
        sent.value = true
    } catch (e: Exception) {
        error.value = friendlyError(e)
    } finally {
        busy.value = false
    }
}
