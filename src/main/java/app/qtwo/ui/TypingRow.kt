/*
 * Shows a chat typing indicator: an optional avatar of the first typist, a bubble of three dots
 * that light up in turn, and a one-line sentence naming who is typing. An infinite transition
 * drives a phase value, and its whole-number part picks the highlighted dot, so the dots step left
 * to right and then start over.
 */
package app.qtwo.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun TypingRow(
    who: List<String>, agent: Boolean, showAvatar: Boolean,
) {
    val pulse = rememberInfiniteTransition("typing")
    // The phase runs linearly from 0 to 3 over 1200 ms and then restarts, so each dot stays active
    // for about 400 ms. For example, a phase of 1.7 truncates to 1, which lights the middle dot.
    val phase by pulse.animateFloat(0f, 3f,
        infiniteRepeatable(tween(1200, easing = LinearEasing)), label = "dots")
    // Each entry goes through displayName before joining, so two typists read as "A, B".
    val names = who.joinToString(", ") { displayName(it) }
    // The agent case is checked first, so it gets the singular "is working on a reply" even when
    // several names are listed.
    val verb = when {
        agent -> "is working on a reply"
        who.size > 1 -> "are typing"
        else -> "is typing"
    }
    Row(Modifier.padding(top = 8.dp).testTag("typing"),
        verticalAlignment = Alignment.CenterVertically) {
        // small left avatar of the first typist
        if (showAvatar) {
            // who.first() needs a non-empty list whenever showAvatar is true.
            AvatarSlot(who.first(), AvatarSize)
            Spacer(Modifier.width(6.dp))
        }
        // bubble holds only the pulsing dots; the sentence follows it
        Row(
            Modifier
                .clip(RoundedCornerShape(18.dp, 18.dp, 18.dp, 4.dp))
                .background(ChatColors.float)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            repeat(3) { i ->
                // the active dot is drawn in teal, the others in the outline colour
                Box(
                    Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(
                            if (phase.toInt() == i) teal
                            else MaterialTheme.colorScheme.outline
                        )
                )
            }
        }
        Spacer(Modifier.size(8.dp))
        // The text keeps to one line and ends in an ellipsis, so a long list of names is cut off
        // instead of wrapping and making the row taller.
        Text(
            "$names $verb…",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
