/*
 * Renders one conversation, either a direct chat or a room whose id starts with "#". It collects
 * messages, connection, account, receipts, typing and room info from the repository as Compose
 * state, and turns the thread into display rows for a LazyColumn. Effects mark the conversation
 * read, load history whenever the connection comes online, and keep the list scrolled to the
 * newest row. Local state flags open the room info, add agent, report, block and member dialogs
 * below the main column, and each dialog clears its own flag when it closes.
 */
package app.qtwo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.qtwo.protocol.ConnState
import app.qtwo.protocol.Protocol
import app.qtwo.state.ChatRepository
import app.qtwo.state.localDay
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlin.time.Clock

/**
 * Avatar diameter used for the header avatar when the room has no icon.
 */
private val HeaderAvatarSize = 30.dp

private val ReadOnDark = Color(0xFF9FEDE4)

@Composable
fun ChatScreen(
    repo: ChatRepository,
    id: String,
    onBack: () -> Unit,
    onOpen: (String) -> Unit = {},
) {
    // Each repository flow is collected as state, so any change to it recomposes the whole screen.
    val all by repo.messages.collectAsStateCompat()
    val conn = repo.conn.collectAsStateCompat()
    val account by repo.account.collectAsStateCompat()
    // With no account yet, me is empty, so no message or typing entry is treated as mine until an
    // account loads.
    val me = account?.addr.orEmpty()
    // An id with no stored thread yields an empty list, which shows the "No messages yet" item.
    val msgs = all[id].orEmpty()
    val receipts by repo.receipts.collectAsStateCompat()
    // Who's typing here, excluding me.
    val typingAll by repo.typing.collectAsStateCompat()
    // Sorted so the typing line lists names in a stable order, with my own address filtered out of
    // the typing map.
    val typingHere = typingAll[id].orEmpty().keys.filterNot { it == me }.sorted()
    // Room name and icon, only for rooms.
    val dm = !id.startsWith("#")
    val roomInfoAll by repo.roomInfo.collectAsStateCompat()
    // For a direct chat both values stay null, so the header falls back to the raw id and an
    // initial avatar.
    val roomName = if (dm) null else roomInfoAll[id]?.name
    val roomIcon = if (dm) null else roomInfoAll[id]?.icon
    var editingRoom by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val draft = rememberSaveable { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    var members by remember { mutableStateOf<List<Protocol.Member>?>(null) }
    val sending = remember { mutableStateOf(false) }
    var addingAgent by remember { mutableStateOf(false) }
    val agentsReload = remember { mutableStateOf(0) }
    val hasAgents by repo.hasAgents.collectAsStateCompat()
    val canAddAgent = !dm && hasAgents || repo.isMyAgent(id)
    val knockState = remember(id) { mutableStateOf<String?>(null) }
    var chatMenu by remember { mutableStateOf(false) }
    // Holds the reported address and a message id. The header menu passes null, not the id of a
    // specific message, so the report is about the user.
    val reporting = remember { mutableStateOf<Pair<String, Long?>?>(null) }
    val blocking = remember { mutableStateOf<String?>(null) }
    val copy = rememberClipboardCopier()
    // Peer reporting is limited to direct chats with someone other than me and not with my own
    // agent.
    val canReportPeer = dm && id != me && !repo.isMyAgent(id)
    // Mark this conversation as open and read while it is on screen.
    DisposableEffect(id) {
        // Runs again whenever id changes, so switching conversations moves the open marker.
        repo.openConversation = id
        repo.markRead(id)
        // Marking read again on dispose covers messages that arrived while the screen was showing,
        // and the open marker is cleared unless another conversation has taken it meanwhile.
        onDispose {
            repo.markRead(id)
            OpenConversationDisposable(repo, id).dispose()
        }
    }

    // Load history from the server once connected.
    LaunchedEffect(id, conn.value is ConnState.Online) {
        // The key holds the Online boolean rather than conn itself, so the effect reruns on each
        // transition into Online (for example after a reconnect) but not on other state changes. A
        // failure is shown in the error line; a cancelled load (offline again, or another
        // conversation) is not a failure.
        if (conn.value is ConnState.Online) {
            try { repo.loadHistory(id) } catch (e: CancellationException) { throw e } catch (t: Throwable) {
                error.value = friendlyError(t)
            }
        }
    }

    // The thread laid out into display rows.
    val rows = remember(msgs, me) { layoutChat(msgs, me) { localDay(it) } }

    // Current local day for the day separators; recomputed when the message count changes.
    val today = remember(msgs.size) {
        // Keyed only on the message count, so the day used for separators refreshes when a message
        // is added or removed, not when the clock passes midnight.
        localDay(Clock.System.now().epochSeconds)
    }

    // LazyColumn index math: one item per row, plus the typing indicator, or a
    // single empty-state item when there are no rows.
    val typingKey = if (typingHere.isNotEmpty()) 1 else 0
    // Worked values: 5 rows with no typing gives 4, and 5 rows with typing gives 5. 0 rows with no
    // typing gives 0 (the empty-state item), and 0 rows with typing gives 1. The order must match
    // the item order in the LazyColumn below.
    val lastIndex = rows.size - 1 + typingKey + if (rows.isEmpty()) 1 else 0

    // "At the bottom" = the last item is on screen (or nearly).
    val atBottom = remember {
        derivedStateOf {
            val li = listState.layoutInfo
            val last = li.visibleItemsInfo.lastOrNull()
            // Being within one item of the end counts as the bottom, for example index 8 of 10
            // items. Before anything is laid out this is true, so the first rows are followed.
            last == null || last.index >= li.totalItemsCount - 2
        }
    }
    // Whether the initial scroll to the bottom has happened for this conversation.
    var opened by remember(id) { mutableStateOf(false) }
    // The effect is keyed on the row count and the typing flag. A new message or a typing
    // indicator appearing restarts it, which cancels any scroll still running.
    LaunchedEffect(rows.size, typingKey) {
        // New rows in the open conversation count as read.
        repo.markRead(id)
        if (lastIndex < 0) return@LaunchedEffect
        // A message I sent always scrolls to the bottom.
        val mineLast = (rows.lastOrNull() as? ChatItem.Msg)?.mine == true
        // Initial open: snap to the newest row.
        if (!opened) {
            // While the thread is still empty this snaps to the empty-state item and leaves opened
            // false. The first real batch of rows then also snaps instead of animating.
            listState.scrollToItem(lastIndex)
            opened = rows.isNotEmpty()
            return@LaunchedEffect
        }
        when {
            // Follow new rows only when already at the bottom, so scrolled-up history stays put.
            atBottom.value || mineLast -> listState.animateScrollToItem(lastIndex)
        }
    }

    // Null when this conversation has no receipts. chatItemContent receives it as is.
    val receiptsHere = receipts[id]
    val agentChat = dm && repo.isMyAgent(id)
    // A successful load sets members, and a non-null members opens the member dialog at the end of
    // this function.
    val showWho: () -> Unit = {
        scope.launch {
            try {
                members = repo.loadMembers(id)
            } catch (t: Throwable) {
                error.value = friendlyError(t)
            }
        }
    }
    // The overflow button is hidden when no menu entry would be shown.
    val hasMenu = !dm || canAddAgent || canReportPeer

    ChatWallpaper(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // Header: back, avatar, title and the chat menu.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onBack) { Text("\u2190") }
                // A room icon is drawn as text. Otherwise the avatar is built from the id.
                if (roomIcon != null) Text(roomIcon) else InitialAvatar(id, HeaderAvatarSize)
                Spacer(Modifier.size(10.dp))
                // Tapping the title opens the member list, but only for rooms.
                Column(Modifier.weight(1f).clickable(enabled = !dm) { showWho() }) {
                    Text(roomName ?: id, maxLines = 1)
                    // Priority order: someone typing beats a lost connection, which beats the
                    // agent label.
                    val status = when {
                        typingHere.isNotEmpty() -> "typing\u2026"
                        conn.value !is ConnState.Online -> "connecting\u2026"
                        agentChat -> "agent"
                        else -> null
                    }
                    if (status != null) {
                        Text(status, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                if (hasMenu) {
                    Box {
                        TextButton(onClick = { chatMenu = true }) { Text("\u22ee") }
                        DropdownMenu(expanded = chatMenu, onDismissRequest = { chatMenu = false }) {
                            if (!dm) {
                                DropdownMenuItem(
                                    text = { Text("Room info") },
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
                                        reporting.value = id to null
                                    },
                                )
                                DropdownMenuItem(
                                    text = { Text("Block") },
                                    onClick = {
                                        chatMenu = false
                                        blocking.value = id
                                    },
                                )
                            }
                        }
                    }
                }
            }
            // Below the header: the agents bar, the message list with its jump button, the knock
            // card, the error line and the composer. Item order in the list is the empty-state
            // item (only when there are no rows), then one item per row, then the typing line.
            // lastIndex depends on this order.
            chatScreenPadContent(
                canAddAgent, repo, id, !dm, onBack, draft, roomName, scope, knockState, agentsReload,
                listState, rows, conn, today, dm, receiptsHere, copy, typingHere, agentChat, lastIndex,
                reporting, blocking, atBottom, error, sending, PaddingValues(),
            )
        }
    }
    if (editingRoom) {
        RoomInfoDialog(repo, id) { editingRoom = false }
    }
    // Add an agent to this room, or connect this chat to one of my agents.
    if (addingAgent) {
        // After an agent is added, a target different from this chat is opened through onOpen.
        AddAgentDialog(repo, id, { addingAgent = false }) { target ->
            addingAgent = false
            agentsReload.value++
            if (target != id) onOpen(target)
        }
    }
    reporting.value?.let { (who, msgId) ->
        ReportDialog(repo, who, msgId, { reporting.value = null }) { blocked ->
            reporting.value = null
            // The screen is left only when the report also blocked the peer and that peer is this
            // conversation.
            if (blocked && who == id) onBack()
        }
    }
    blocking.value?.let { who ->
        BlockDialog(repo, who, { blocking.value = null }) {
            blocking.value = null
            // Blocking the peer of this conversation closes the screen. Blocking anyone else just
            // closes the dialog.
            if (who == id) onBack()
        }
    }

    // Shown while members is non-null. Both dismiss paths reset it to null.
    members?.let { list ->
        AlertDialog(
            onDismissRequest = { members = null },
            confirmButton = { TextButton(onClick = { members = null }) { Text("OK") } },
            title = { Text("In ${roomName ?: id}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    list.forEach { mb ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A 10dp dot is drawn with the surface colour, then padded by 2dp and
                            // clipped again. This leaves a 6dp inner circle coloured by presence,
                            // inside a ring that separates it from the avatar.
                            Box {
                                InitialAvatar(mb.addr, 32.dp)
                                // Presence dot overlaid on the avatar.
                                Box(
                                    Modifier
                                        .align(Alignment.BottomEnd)
                                        .size(10.dp)
                                        .clip(CircleShape)
                                        .background(MaterialTheme.colorScheme.surface)
                                        .padding(2.dp)
                                        .clip(CircleShape)
                                        .background(if (mb.online) Teal else MaterialTheme.colorScheme.outline)
                                )
                            }
                            Spacer(Modifier.size(10.dp))
                            AddressLine(mb.addr, fontSize = 14)
                        }
                    }
                    // Legend for the presence dot and for the marks that AddressLine draws.
                    Text(
                        "● online   ✓ verified domain",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                    )
                }
            },
        )
    }
}
