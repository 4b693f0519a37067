/*
 * Unblocks the address and turns any Throwable into a friendly message in safetyError; it sets no
 * busy flag.
 */
package app.qtwo.ui

import androidx.compose.runtime.MutableState
import app.qtwo.state.ChatRepository

/** The row's unblock action: unblock the address; a failure is shown in [safetyError]. */
internal suspend fun unblockUserAction(
    repo: ChatRepository,
    addr: String,
    safetyError: MutableState<String?>,
) {
    try {
        repo.unblock(addr)
    } catch (e: Throwable) {
        safetyError.value = friendlyError(e)
    }
}
