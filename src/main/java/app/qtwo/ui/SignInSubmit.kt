/*
 * Signs in with address and token, storing a readable error on failure and always clearing busy.
 */
package app.qtwo.ui

import androidx.compose.runtime.MutableState

import app.qtwo.state.ChatRepository

internal suspend fun signInSubmit(
    repo: ChatRepository,
    addr: MutableState<String>,
    token: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // No callback follows success here.
        repo.signIn(addr.value, token.value)
    } catch (e: Exception) {
        error.value = e.friendlyError()
    } finally { busy.value = false }
}
