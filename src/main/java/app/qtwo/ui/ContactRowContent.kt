/*
 * Renders one contacts-list entry as a clickable row that passes its address to the open callback.
 * The avatar, name, domain and badge are all built from that address through shared helpers. The
 * repository decides whether the address is the user's own agent: if so, the domain line becomes a
 * fixed label and the badge is hidden.
 */
package app.qtwo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.qtwo.state.ChatRepository

/** One row of the contacts list: avatar, name and domain (or agent label) with a verified badge. */
class ContactRowContent(
    private val items: List<String>,
    private val onOpen: (String) -> Unit,
    private val repo: ChatRepository,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within the bounds of items, since an out-of-range index throws instead
        // of rendering an empty row.
        val addr = items[index]
        // Clickable comes before padding in the modifier chain, so the padded area is also part of
        // the tap target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onOpen(addr) }
                .padding(horizontal = 16.dp, vertical = 10.dp)
                .testTag("contact-row"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            InitialAvatar(addr, 44.dp)
            Spacer(Modifier.width(14.dp))
            // Weight 1 lets the text column take whatever width is left after the 44 dp avatar and
            // 14 dp gap, so long names ellipsize instead of widening the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = displayName(addr),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // isMyAgent is asked here and again below, so the label choice and the badge
                    // visibility both depend on the same repository answer.
                    Text(
                        text = if (repo.isMyAgent(addr)) "Your agent" else displayDomain(addr),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp, maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Only non-agent addresses get a verified badge, so the agent row shows just
                    // its label.
                    if (!repo.isMyAgent(addr)) {
                        VerifiedBadge(addr)
                    }
                }
            }
        }
    }
}
