/*
 * Links a device with the entered address and code, then reports success or a readable error.
 */
package app.qtwo.ui

import androidx.compose.runtime.MutableState

import app.qtwo.state.ChatRepository

internal suspend fun linkCodeSubmit(
    repo: ChatRepository, onSignedIn: () -> Unit,
    addr: MutableState<String>, code: MutableState<String>,
    error: MutableState<String?>, busy: MutableState<Boolean>,
) = try {
    // onSignedIn runs only if linking returns without throwing.
    repo.linkDevice(addr.value, code.value)
    onSignedIn()
} catch (e: Exception) {
    // The finally block clears busy on success or failure.
    error.value = e.friendlyError()
} finally { busy.value = false }
