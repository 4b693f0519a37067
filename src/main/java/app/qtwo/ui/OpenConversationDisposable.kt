/*
 * Effect cleanup that clears the repository's open conversation only if it still equals this id.
 */
package app.qtwo.ui

import androidx.compose.runtime.DisposableEffectResult
import app.qtwo.state.ChatRepository

internal class OpenConversationDisposable(
    private val repo: ChatRepository,
    private val id: String,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this check, a conversation opened before this dispose runs would be cleared.
        if (repo.openConversation == id) {
            repo.openConversation = null
        }
    }
}
