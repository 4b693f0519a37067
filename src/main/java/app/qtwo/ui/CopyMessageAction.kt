/*
 * Callback that hands the message text to copy, with "message" as the first argument and false as
 * the third.
 */
package app.qtwo.ui

import app.qtwo.protocol.Message

internal class CopyMessageAction(
    private val copy: (String, String, Boolean) -> Unit,
    private val message: Message,
) : () -> Unit {
    override fun invoke() {
        copy("message", message.text, false)
    }
}
