/*
 * Immutable snapshot of one chat or room for listing, with unread count and inviter.
 */
package app.qtwo.state

import app.qtwo.protocol.Message

data class Conversation(
    val id: String,
    val isRoom: Boolean,
    val last: Message?,
    val unread: Int,
    val invitedBy: String?,
    val name: String? = null,
    val icon: String? = null,
)
