/*
 * Chat list entries are either a message with its flags or a day divider. Keys carry a kind
 * prefix, so message and day keys cannot collide.
 */
package app.qtwo.ui

import app.qtwo.protocol.Message

sealed interface ChatItem {
    val key: String
    data class Msg(val msg: Message, val mine: Boolean, val first: Boolean, val last: Boolean) : ChatItem {
        override val key: String
            get() = "m-${msg.id}"
    }

    data class Day(val day: Long, val time: Long) : ChatItem {
        override val key: String
            get() = "day-$day"
    }
}
