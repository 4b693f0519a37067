/*
 * Helpers for the chat screen: one fills a lazy list with chat rows, one draws a row, one scrolls
 * the list, one sends the draft through the repository, and three clear dialog state after adding
 * an agent, reporting or blocking. They share MutableState holders owned by the caller, so each
 * write recomposes the screen, and navigation happens only when the affected chat is the open one.
 */
package app.qtwo.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.qtwo.protocol.ConnState
import app.qtwo.protocol.Protocol
import app.qtwo.state.ChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The rows of the chat: a placeholder when there are no rows, then one row per
 * chat item keyed by its key, then the typing indicator when someone is typing.
 */
internal fun LazyListScope.chatScreenListItems(
    rows: List<ChatItem>,
    typingHere: List<String>,
    connState: State<ConnState>,
    today: Long,
    isRoom: Boolean,
    dm: Boolean,
    receiptsHere: Protocol.Receipts?,
    repo: ChatRepository,
    copy: Copy,
    reporting: MutableState<Pair<String, Long?>?>,
    blocking: MutableState<String?>,
    agentChat: Boolean,
) {
    if (rows.isEmpty()) item("empty") { EmptyChat(connState.value is ConnState.Online) }
    // Row keys must be unique and differ from "empty" and "typing", because a lazy list rejects
    // duplicate keys.
    items(rows, key = { it.key }) { row ->
        chatItemContent(row, today, isRoom, dm, receiptsHere, repo, copy, reporting, blocking)
    }
    if (typingHere.isNotEmpty()) item("typing") { TypingRow(typingHere, agentChat, isRoom) }
}

/**
 * One chat row: a day separator, or a message bubble whose ticks come from the conversation's
 * receipts and whose long-press menu copies the text or reports or blocks the sender.
 */
@Composable
internal fun chatItemContent(
    row: ChatItem,
    today: Long,
    isRoom: Boolean,
    dm: Boolean,
    receiptsHere: Protocol.Receipts?,
    repo: ChatRepository,
    copy: Copy,
    reporting: MutableState<Pair<String, Long?>?>,
    blocking: MutableState<String?>,
) {
    when (row) {
        is ChatItem.Day -> DaySeparator(dayLabel(row.day, today, DayTitle(row)))
        is ChatItem.Msg -> {
            val m = row.msg
            // Only my messages in a direct chat carry ticks. The receipts are id cursors, so a
            // message at or below the read cursor is read, and at or below the delivered one is
            // delivered.
            val ticks = if (!row.mine || !dm) null else when {
                receiptsHere == null -> 0
                m.id <= receiptsHere.read -> 2
                m.id <= receiptsHere.delivered -> 1
                else -> 0
            }
            MessageBubble(
                row,
                showSender = isRoom,
                ticks = ticks,
                // Neither my own messages nor those of my agents can be reported.
                canReport = !row.mine && !repo.isMyAgent(m.from),
                onCopy = CopyMessageAction(copy, m),
                onReport = ReportMessageAction(m, reporting),
                onBlock = BlockSenderAction(m, blocking),
            )
        }
    }
}

/** Scrolls the list to the last item in a new coroutine. */
internal fun CoroutineScope.chatScreenJumpToLatest(listState: LazyListState, lastIndex: Int) {
    launch { listState.animateScrollToItem(lastIndex) }
}

/**
 * Sends the draft with trailing whitespace trimmed; a blank draft is ignored.
 */
internal fun CoroutineScope.chatScreenSend(
    repo: ChatRepository,
    id: String,
    isRoom: Boolean,
    draft: MutableState<String>,
    sending: MutableState<Boolean>,
    error: MutableState<String?>,
    knock: MutableState<String?>,
) {
    // Only trailing whitespace goes, so "  hi  " is sent as "  hi".
    val clean = draft.value.trimEnd()
    if (clean.isBlank()) return
    // The flag is set before the coroutine starts and is cleared at the end whatever the outcome.
    sending.value = true
    error.value = null
    launch {
        // The draft is cleared only on success, so failed text stays for a retry. sendMessage
        // clears sending, and a refused send in a direct chat opens the knock card.
        sendMessage(repo, id, clean, isRoom, draft, knock, error, sending)
    }
}

private fun afterAddAgent(
    room: String,
    id: String,
    navigate: (String) -> Unit,
    adding: MutableState<Boolean>,
    agentsReload: MutableState<Int>,
) {
    adding.value = false
    // Bumping the counter changes its value, which prompts anything keyed on it to reload the
    // agent list.
    agentsReload.value++
    if (room != id) navigate(room)   // a different room: open it
}

private fun afterReportChat(
    reported: String,
    id: String,
    navigate: () -> Unit,
    reporting: MutableState<Pair<String, Long>?>,
    /** whether the reported user was also blocked */
    blocked: Boolean,
) {
    reporting.value = null
    // Leaves the chat only when the reported user was also blocked and is the one open here.
    if (blocked && reported == id) navigate()
}

private fun afterBlock(
    blockedKey: String,
    id: String,
    navigate: () -> Unit,
    blocking: MutableState<String?>,
) {
    blocking.value = null
    // Leaves the chat only when the blocked key is the current chat id.
    if (blockedKey == id) navigate()
}
