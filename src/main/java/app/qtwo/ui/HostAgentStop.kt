/*
 * Stops the current hosted agent through the repository and dismisses only on success; a failure
 * shows in errorState, and busyState is cleared either way.
 */
package app.qtwo.ui

import androidx.compose.runtime.MutableState
import app.qtwo.protocol.Host
import app.qtwo.state.ChatRepository

internal suspend fun hostAgentStop(
    repo: ChatRepository,
    current: Host.Info,
    onDismiss: () -> Unit,
    errorState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        repo.hostOff(current.agent)
        onDismiss()
    } catch (exception: Exception) {
        errorState.value = friendlyError(exception)
    } finally {
        busyState.value = false
    }
}
