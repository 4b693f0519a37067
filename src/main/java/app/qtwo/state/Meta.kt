/*
 * Per-conversation counters: unread count, default zero, and who invited, if anyone.
 */
package app.qtwo.state

internal data class Meta(val unread: Int = 0, val invitedBy: String? = null)
