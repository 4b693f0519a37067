/*
 * Draws two pieces of a chat screen: a centered placeholder for a chat with no messages, and the
 * bottom row where a message is typed and sent. The composer holds no state of its own. The caller
 * owns the draft text, gets every edit through onDraft, decides through canSend whether sending is
 * allowed, and handles onSend.
 */
package app.qtwo.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun EmptyChat(online: Boolean) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 64.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PugAvatar(72.dp)
        Spacer(Modifier.size(12.dp))
        // The text depends only on the online flag, so the same empty view serves both the
        // connected and the still-connecting state.
        Text(
            if (online) "Say hi " + "\uD83D" + "\uDC4B" else "Connecting\u2026",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 15.sp,
        )
    }
}

@Composable
internal fun Composer(
    draft: String,
    onDraft: (String) -> Unit,
    canSend: Boolean,
    placeholder: String,
    onSend: () -> Unit,
) {
    // Bottom alignment keeps the send button level with the lower edge of the field as the field
    // grows up to five lines.
    Row(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(start = 10.dp, end = 10.dp, top = 4.dp, bottom = 10.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // The weight makes the field take all the width left over after the 8dp spacer and the
        // 54dp button.
        Surface(
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(26.dp),
            color = ChatColors.float,
            contentColor = MaterialTheme.colorScheme.onSurface,
            shadowElevation = 2.dp,
        ) {
            // The field shows only the draft passed in, so if onDraft does not feed the new string
            // back into draft, typed characters disappear.
            BasicTextField(
                value = draft,
                onValueChange = onDraft,
                textStyle = LocalTextStyle.current.copy(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp,
                    lineHeight = 22.sp,
                ),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                maxLines = 5,
                modifier = Modifier
                    .padding(horizontal = 18.dp, vertical = 13.dp)
                    .fillMaxWidth(),
                decorationBox = { inner ->
                    if (draft.isEmpty()) {
                        // The placeholder shows only while the draft is empty. The inner() call
                        // below must still run so the cursor and typed text draw in the same spot.
                        Text(
                            placeholder,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 16.sp,
                        )
                    }
                    inner()
                },
            )
        }
        Spacer(Modifier.width(8.dp))
        // When canSend is false the button is disabled and takes ChatColors.float, the same color
        // as the field's surface.
        FilledIconButton(
            onClick = onSend,
            modifier = Modifier
                .size(54.dp)
                .testTag("send"),
            enabled = canSend,
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
                disabledContainerColor = ChatColors.float,
                disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
            ),
        ) {
            // The button has only an icon, so this description is the label screen readers
            // announce.
            Icon(Icons.Filled.ArrowUpward, contentDescription = "Send", modifier = Modifier.size(22.dp))
        }
    }
}
