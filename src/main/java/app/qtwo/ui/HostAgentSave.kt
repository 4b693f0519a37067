/*
 * Saves a hosted agent from form state. When the key is kept and its field is blank, it reuses the
 * current info; otherwise it asks the repository to host the agent. The resulting agent name goes
 * to onDone.
 */
package app.qtwo.ui

import androidx.compose.runtime.MutableState
import app.qtwo.protocol.Host
import app.qtwo.state.ChatRepository

internal suspend fun hostAgentSave(
    keepsKey: Boolean,
    current: Host.Info?,
    repo: ChatRepository,
    agent: String?,
    onDone: (String) -> Unit,
    keyState: MutableState<String>,
    nameState: MutableState<String>,
    providerState: MutableState<Host.Provider>,
    promptState: MutableState<String>,
    errorState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        // With the key kept and the key field left blank, the current info is reused without a call.
        val info =
            if (keepsKey && keyState.value.isBlank()) {
                current!!
            } else {
                // A given agent takes the place of the typed name, and a blank key is sent as
                // null.
                repo.hostAgent(
                    agent ?: nameState.value,
                    providerState.value,
                    keyState.value.ifBlank { null },
                    // The prompt is only sent when no agent is given.
                    promptState.value.takeIf { agent == null && it.isNotBlank() },
                )
            }
        onDone(info.agent)
    } catch (exception: Exception) {
        // Any exception becomes a readable message in errorState rather than escaping the
        // coroutine.
        errorState.value = friendlyError(exception)
    } finally {
        busyState.value = false
    }
}
