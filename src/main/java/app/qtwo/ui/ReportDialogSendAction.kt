/*
 * Sends the report with the reason and trimmed details, blocks too when chosen, then marks it sent
 * or shows the error.
 */
package app.qtwo.ui

import androidx.compose.runtime.MutableState
import app.qtwo.state.ChatRepository

/**
 * The dialog's send: report with the reason and details, and optionally block in the same confirm;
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
        // Only details is trimmed. A failed report or block is thrown, so the catch shows it.
        repo.report(addr, reason.value, details.value.trim(), msgId?.toULong()).getOrThrow()
        if (alsoBlock.value) repo.block(addr).getOrThrow()
        // Reached only if report (and block) succeeded.
        sent.value = true
    } catch (e: Exception) {
        error.value = friendlyError(e)
    } finally {
        busy.value = false
    }
}
