/*
 * Builds the chat dropdown's entries, choosing which to show from the room flag and the add-agent
 * and report permissions. Nothing is carried out here: each item only sets a caller-owned
 * MutableState (or calls showWho), and the caller reacts when it recomposes.
 */
package app.qtwo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Items of the chat's dropdown menu. Each item closes the menu before acting.
@Composable
private fun ColumnScope.ChatMenuItems(
    isRoom: Boolean,
    id: String,
    canAddAgent: Boolean,
    canReportPeer: Boolean,
    showWho: () -> Unit,
    chatMenu: MutableState<Boolean>,
    editingRoom: MutableState<Boolean>,
    addingAgent: MutableState<Boolean>,
    reporting: MutableState<Pair<String, Long?>?>,
    blocking: MutableState<String?>
) {
    // This is the only item that calls a callback instead of setting a state flag.
    if (isRoom) {
        DropdownMenuItem(
            text = { Text("Who's here") },
            onClick = {
                chatMenu.value = false
                showWho()
            }
        )
    }
    if (isRoom) {
        DropdownMenuItem(
            text = { Text("Room info") },
            onClick = {
                chatMenu.value = false
                editingRoom.value = true
            },
            modifier = Modifier.testTag("menu-room-info")
        )
    }
    if (canAddAgent) {
        DropdownMenuItem(
            text = { Text("Add agent…") },
            onClick = {
                chatMenu.value = false
                addingAgent.value = true
            },
            modifier = Modifier.testTag("add-agent")
        )
    }
    if (canReportPeer) {
        // The divider is drawn only when an item sits above it. With isRoom and canAddAgent both
        // false, Report and Block appear alone with no leading divider.
        if (isRoom || canAddAgent) {
            HorizontalDivider(modifier = Modifier.padding(horizontal = 12.dp))
        }
        // The report target is the chat id paired with null; this item never fills the Long slot.
        DropdownMenuItem(
            text = { Text("Report user…") },
            onClick = {
                chatMenu.value = false
                reporting.value = id to null
            },
            modifier = Modifier.testTag("menu-report")
        )
        // Blocking uses the same id as reporting.
        DropdownMenuItem(
            text = { Text("Block user") },
            onClick = {
                chatMenu.value = false
                blocking.value = id
            },
            modifier = Modifier.testTag("menu-block")
        )
    }
}
