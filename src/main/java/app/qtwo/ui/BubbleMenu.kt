/*
 * Renders the items as composables inside a caller-supplied dropdown column, sending each click to
 * callbacks the caller provides.
 */
package app.qtwo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import app.qtwo.protocol.Message

/**
 * Items of a message bubble's long-press menu: copy always, report and block only when
 * [canReport] is set. Each item closes the menu before running its action.
 */
@Composable
internal fun ColumnScope.BubbleMenu(
    msg: Message,
    canReport: Boolean,
    onCopy: () -> Unit,
    onBlock: () -> Unit,
    onReport: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The dismiss callback runs before the action, so the menu's close request is already made
    // when the copy callback starts.
    DropdownMenuItem(
        text = { Text("Copy") },
        onClick = {
            onDismiss()
            onCopy()
        },
    )
    // When canReport is false, only Copy is emitted, so neither tagged item exists for tests to
    // find.
    if (canReport) {
        DropdownMenuItem(
            text = { Text("Report") },
            onClick = {
                onDismiss()
                onReport()
            },
            modifier = Modifier.testTag("bubble-report"),
        )
        // The label joins msg.from exactly as the message carries it.
        DropdownMenuItem(
            text = { Text("Block " + msg.from) },
            onClick = {
                onDismiss()
                onBlock()
            },
            modifier = Modifier.testTag("bubble-block"),
        )
    }
}
