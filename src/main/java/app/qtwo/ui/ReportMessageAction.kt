/*
 * Callback that stores the message's sender and id as one pair in shared state, so composables
 * that read reporting recompose.
 */
package app.qtwo.ui

import androidx.compose.runtime.MutableState
import app.qtwo.protocol.Message

internal class ReportMessageAction(
    private val message: Message,
    private val reporting: MutableState<Pair<String, Long?>?>,
) : () -> Unit {
    override fun invoke() {
        reporting.value = message.from to message.id
    }
}
