/*
 * Deletes the account through the repository, turning any thrown exception but cancellation into
 * the shown error message.
 */
package app.qtwo.ui

import androidx.compose.runtime.MutableState
import app.qtwo.state.ChatRepository
import kotlinx.coroutines.CancellationException

/** The confirm action: delete the account; a failure is shown and leaves the dialog open. */
internal suspend fun deleteAccountDialogAction(
    repo: ChatRepository,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        repo.deleteAccount().getOrThrow()
    } catch (e: CancellationException) {
        throw e // leaving the screen cancels the delete; that is no error to show
    } catch (e: Exception) {
        error.value = friendlyError(e)
    } finally {
        // Runs after both outcomes, so busy never stays set once the call ends.
        busy.value = false
    }
}
