/*
 * Draws the chat header title from an avatar, a name line and one status line, where the status is
 * chosen from the connection state, the list of typists and the form of the id.
 */
package app.qtwo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.qtwo.protocol.ConnState

/** Chat header title: avatar, name, and a status line (connection chip, typing indicator, or domain with badge). */
@Composable
private fun ChatTitle(id: String, conn: ConnState, typing: List<String>, agent: Boolean, roomName: String? = null, roomIcon: String? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        InitialAvatar(id, 38.dp, icon = roomIcon)
        Spacer(Modifier.width(10.dp))
        Column {
            // An explicit room name takes precedence over the name derived from the id.
            Text(roomName ?: displayName(id), fontWeight = FontWeight.SemiBold, fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The chip appears whenever the connection is not Online, so typists and the domain
            // line stay hidden until it reconnects.
            if (conn !is ConnState.Online) ConnectionChip(conn)
            else if (typing.isNotEmpty()) {
                // Ids starting with "#" list each typist, for example typists a and b give "a, b
                // typing…" with display names; agent chats override this wording.
                val line = if (agent) "working on a reply…" else if (id.startsWith("#")) typing.joinToString(", ") { displayName(it) } + " typing…" else "typing…"
                Text(line, color = Teal, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            } else Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // A named room shows its raw id here, since the title already shows the name.
                Text(if (roomName != null) id else displayDomain(id), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // "#" ids never get the badge.
                if (!id.startsWith("#")) VerifiedBadge(id)
            }
        }
    }
}
