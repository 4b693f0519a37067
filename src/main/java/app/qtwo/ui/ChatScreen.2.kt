/*
 * Draws the chat screen for either a direct chat with a peer or a room whose id starts with "g:".
 * It collects messages, agents, typing, connection state and rooms from QtwoModel, and merges the
 * messages with the peer extras into one thread. A floating top bar shows a back button, a title
 * pill and an overflow menu whose entries depend on the kind of chat. Menu items only close the
 * menu and set local boolean flags.
 */
package app.qtwo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun ChatScreen(id: String, model: QtwoModel, onBack: () -> Unit) {
    // `id` may be a peer id (direct chat) or a `g:` room id.
    val msgs by model.messages(id).collectAsState(initial = emptyList())
    val agents by model.agents.collectAsState()
    // The flow is remembered per id, so collectAsState keeps the same flow across recompositions
    // and only switches to a new one when the chat id changes.
    val extras = remember(id) { model.peerExtras(id) }.collectAsState(initial = emptyList())
    // The thread is rebuilt only when the messages, the extras or the id change, not on every
    // recomposition.
    val thread = remember(msgs, extras.value, id) { buildThread(id, msgs, extras.value) }
    val typing by model.typing.collectAsState()
    val conn by model.connState.collectAsState()
    val rooms by model.rooms.collectAsState()
    val listState = rememberLazyListState()
    var whoOpen by remember { mutableStateOf(false) }
    // One lambda serves both the clickable pill and the "Who is in this room" menu item, so both
    // open the member list the same way.
    val showWho = { whoOpen = true }
    // Overflow menu over the chat top bar; the dialogs it opens are driven by the flags below.
    var chatMenu by remember { mutableStateOf(false) }
    var editingRoom by remember { mutableStateOf(false) }
    var addingAgent by remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf(false) }
    var blocking by remember { mutableStateOf(false) }

    val isRoom = id.startsWith("g:")
    // A chat counts as an agent chat when its id equals any known agent's id.
    val agentChat = agents.any { it.id == id }
    // If the typing state has no entry for this chat, the title gets an empty value.
    val typingHere = typing[id].orEmpty()
    // Rooms are looked up by the first element of each pair. When the id matches no room, as in a
    // direct chat, the name and the icon both fall back to empty strings.
    val roomName = rooms.firstOrNull { it.first == id }?.second?.name.orEmpty()
    val roomIcon = rooms.firstOrNull { it.first == id }?.second?.icon.orEmpty()
    val canAddAgent = isRoom
    val canReportPeer = !isRoom && !agentChat
    // For example, a "g:" room gets Who, Edit room and Add agent. A direct chat with a peer that
    // is not an agent gets Report and Block. A direct chat with an agent gets no menu at all.
    val hasMenu = isRoom || canReportPeer
    ReadTracker(id, model, msgs, listState)
    // Top bar: back chevron, title pill and overflow menu, floating over the chat.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        FloatingCircle(QtwoIcons.BackChevron, "Back", onBack)
        // Only a room's pill is clickable; it opens the list of members.
        FloatingPill(
            Modifier
                .weight(1f)
                .then(
                    if (isRoom) Modifier.semantics { contentDescription = "Who is in this room" }
                    else Modifier
                ),
            if (isRoom) showWho else null,
        ) {
            ChatTitle(id, conn, typingHere, agentChat, roomName, roomIcon)
        }
        if (hasMenu) {
            Box {
                FloatingCircle(
                    QtwoIcons.MoreHoriz,
                    "More",
                    { chatMenu = true },
                    Modifier.testTag("chat-menu"),
                )
                // The menu is anchored to the Box that wraps the More button. Dismissing the menu
                // resets chatMenu to false.
                DropdownMenu(
                    expanded = chatMenu,
                    onDismissRequest = { chatMenu = false },
                    shape = RoundedCornerShape(16.dp),
                ) {
                    if (isRoom) {
                        // Each item clears chatMenu before acting, so the menu closes when an item
                        // is chosen.
                        DropdownMenuItem(
                            text = { Text("Who is in this room") },
                            onClick = {
                                chatMenu = false
                                showWho()
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("Edit room") },
                            onClick = {
                                chatMenu = false
                                editingRoom = true
                            },
                        )
                    }
                    if (canAddAgent) {
                        DropdownMenuItem(
                            text = { Text("Add agent") },
                            onClick = {
                                chatMenu = false
                                addingAgent = true
                            },
                        )
                    }
                    if (canReportPeer) {
                        DropdownMenuItem(
                            text = { Text("Report") },
                            onClick = {
                                chatMenu = false
                                reporting = true
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("Block") },
                            onClick = {
                                chatMenu = false
                                blocking = true
                            },
                        )
                    }
                }
            }
        }
    }
    // The thread includes the peer extras, so extras alone are enough to hide this hint.
    if (thread.isEmpty()) {
        ChatEmptyHint(id)
    }
}
