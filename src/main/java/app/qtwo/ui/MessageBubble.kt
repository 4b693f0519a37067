/*
 * Renders one chat message as a bubble in a row, aligned to the end for the user's own messages
 * and to the start for received ones. Corner shape, top spacing, avatar and sender header all
 * depend on where the message sits in its run, read from row.first and row.last. A long-press
 * flips local state that opens a menu whose items close it and then call back to the caller.
 * Bubble colour decides which tick colour is used, so the ticks stay readable in light and dark
 * themes.
 */
package app.qtwo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.qtwo.state.formatShortTime

/**
 * Size passed to AvatarSlot for received bubbles that show a sender.
 */
internal val AvatarSize = 28.dp

/**
 * Chat rows (MessageBubble):
 *  - asymmetric corners: the bubble at a run's head keeps the big corner
 *    on its sender's side, every following bubble in the run tucks it
 *    inward (the small corner), so a run reads as one continuous unit;
 *  - only a run's LAST bubble carries the sender's avatar in a received run;
 *  - long-press opens the action menu.
 */
@Composable
internal fun MessageBubble(
    row: ChatItem.Msg,
    /** Sender rendered for this bubble (received runs) */
    showSender: Boolean,
    /** read/delivered state */
    ticks: Int?,
    canReport: Boolean,
    onCopy: () -> Unit,
    onReport: () -> Unit,
    onBlock: () -> Unit,
) {
    val m = row.msg
    val mine = row.mine
    // Keyed on m.time, so the string is formatted again only when the timestamp changes, not on
    // every recomposition.
    val time = remember(m.time) { formatShortTime(m.time) }
    // Per-bubble menu state: long-press sets it, and both dismissal and every menu item clear it.
    var showActions by remember { mutableStateOf(false) }

    val big = 18.dp
    val small = 4.dp
    // RoundedCornerShape takes topStart, topEnd, bottomEnd, bottomStart, and the sender-side
    // bottom corner is always small. For example, a mine bubble mid-run gets (18, 4, 4, 18) and a
    // run's head gets (18, 18, 4, 18); a received head gets (18, 18, 18, 4).
    val shape = if (mine)
        RoundedCornerShape(big, if (row.first) big else small, small, big)
    else
        RoundedCornerShape(if (row.first) big else small, big, big, small)
    val bg = if (mine) MaterialTheme.colorScheme.primaryContainer else ChatColors.float
    val fg = if (mine) MaterialTheme.colorScheme.onPrimaryContainer
             else MaterialTheme.colorScheme.onSurface
    val meta = fg.copy(alpha = 0.6f)
    // Only received bubbles with showSender get the avatar slot and, at a run's head, the name
    // header.
    val avatarVisible = showSender && !mine

    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = if (row.first) 8.dp else 2.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        if (avatarVisible) {
            // Every bubble with an avatar slot calls AvatarSlot and gets the 6dp spacer, but only
            // the run's last bubble passes a sender; the others pass null.
            AvatarSlot(if (row.last) m.from else null, AvatarSize)
            Spacer(Modifier.width(6.dp))
        }
        // With fill = false, the weight caps the bubble at the row's remaining width but lets it
        // shrink to its content. The 48dp gutter on the side away from the sender keeps long
        // messages from spanning the full width.
        Box(
            modifier = Modifier
                .weight(1f, fill = false)
                .padding(
                    start = if (mine) 48.dp else 0.dp,
                    end = if (mine) 0.dp else 48.dp,
                ),
        ) {
            // Clip comes before combinedClickable and background, so the touch feedback and the
            // fill both follow the bubble shape. onClick is a no-op because only the long-press
            // does anything.
            Column(
                Modifier
                    .clip(shape)
                    .combinedClickable(
                        onClick = {},
                        onLongClick = { showActions = true },
                        onLongClickLabel = "Message actions",
                    )
                    .background(bg)
                    .padding(start = 12.dp, end = 12.dp, top = 7.dp, bottom = 5.dp)
                    .testTag("bubble"),
            ) {
                // The name, badge and domain header appears once, on the first bubble of a
                // received run that shows its sender.
                if (avatarVisible && row.first) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        Text(
                            displayName(m.from), color = avatarColor(m.from),
                            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                        )
                        VerifiedBadge(m.from)
                        Text(
                            displayDomain(m.from), color = meta, fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Spacer(Modifier.size(2.dp))
                }
                // The third argument depends on the side, onPrimaryContainer for mine and primary
                // for received. The fourth is fg at 8% alpha.
                MessageText(
                    m.text, fg,
                    if (mine) MaterialTheme.colorScheme.onPrimaryContainer
                    else MaterialTheme.colorScheme.primary,
                    fg.copy(alpha = 0.08f),
                )
                // tick color readable in both themes: teal on a light
                // bubble, ReadOnDark on a dark one
                val read = if (bg.luminance() > 0.5f) tealDark else ReadOnDark
                // The delivery-status test tag is added only when ticks is non-null.
                BubbleMeta(time, ticks, meta, read,
                    Modifier.align(Alignment.End).padding(top = 2.dp).then(
                        if (ticks != null) Modifier.testTag("delivery-status")
                        else Modifier
                    ))
            }

            // The menu is anchored to this Box, so it opens at the pressed bubble.
            DropdownMenu(expanded = showActions, onDismissRequest = { showActions = false }) {
                DropdownMenuItem(
                    text = { Text("Copy") },
                    leadingIcon = { Icon(Icons.Outlined.ContentCopy, null) },
                    onClick = { showActions = false; onCopy() },
                    modifier = Modifier.testTag("copy-message"),
                )
                // Report and Block appear only when canReport is true; Copy is always offered.
                if (canReport) {
                    DropdownMenuItem(
                        text = { Text("Report user…") },
                        leadingIcon = {
                            Icon(Icons.Outlined.Flag, null,
                                tint = MaterialTheme.colorScheme.error)
                        },
                        onClick = { showActions = false; onReport() },
                        modifier = Modifier.testTag("report-user"),
                    )
                    DropdownMenuItem(
                        text = { Text("Block user") },
                        leadingIcon = {
                            Icon(Icons.Filled.Block, null,
                                tint = MaterialTheme.colorScheme.error)
                        },
                        onClick = { showActions = false; onBlock() },
                        modifier = Modifier.testTag("block-user"),
                    )
                }
            }
        }
    }
}

/**
 * Tick colour used on bubbles whose background luminance is 0.5 or below.
 */
private val ReadOnDark = Color(0xFF8EC7FF)
