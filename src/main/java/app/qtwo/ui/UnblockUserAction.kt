/*
 * Unblocks the address and hands any Throwable, as a friendly message, to onError; it sets no
 * busy flag.
 */
package app.qtwo.ui

import app.qtwo.state.ChatRepository

/** The row's unblock action: unblock the address; a failure goes to [onError]. */
internal suspend fun unblockAddress(
    repo: ChatRepository,
    addr: String,
    onError: (String?) -> Unit,
) {
    try {
        repo.unblock(addr)
    } catch (e: Throwable) {
        onError(friendlyError(e))
    }
}
