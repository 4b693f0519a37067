/*
 * Callback that writes the message's sender into the shared blocking state, so composables that
 * read it recompose.
 */
package app.qtwo.ui

import androidx.compose.runtime.MutableState
import app.qtwo.protocol.Message

internal class BlockSenderAction(
    private val message: Message,
    private val blocking: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        blocking.value = message.from
    }
}
