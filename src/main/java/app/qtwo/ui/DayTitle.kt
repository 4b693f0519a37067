/*
 * Formats a day row's time when invoked; a row that is not ChatItem.Day makes the cast throw.
 */
package app.qtwo.ui

import app.qtwo.state.formatDay

internal class DayTitle(
    private val row: ChatItem,
) : () -> String {
    override fun invoke(): String {
        return formatDay((row as ChatItem.Day).time)
    }
}
