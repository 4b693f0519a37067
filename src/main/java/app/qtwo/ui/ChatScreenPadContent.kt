/*
 * Builds the chat screen body from state holders that the caller owns, reading their values and
 * writing back through callbacks. The message rows are rendered by chatScreenListItems inside the
 * list's scope. Scrolling goes through chatScreenJumpToLatest, and sending goes through
 * chatScreenSend. Knock requests call the repository directly, and their outcome is written into
 * the shared knockState and error holders, which this same composable then displays.
 */
package app.qtwo.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.qtwo.protocol.ConnState
import app.qtwo.protocol.Protocol
import app.qtwo.state.ChatRepository
import kotlinx.coroutines.CoroutineScope

// Body of the chat screen's scaffold: the agent bar, the message list with its jump
// button, the knock card, the error text and the composer.
@Composable
internal fun chatScreenPadContent(
    canAddAgent: Boolean,
    repo: ChatRepository,
    id: String,
    isRoom: Boolean,
    onBack: () -> Unit,
    draft: MutableState<String>,
    roomName: String?,
    scope: CoroutineScope,
    knockState: MutableState<String?>,
    agentsReload: MutableState<Int>,
    listState: LazyListState,
    rows: List<ChatItem>,
    conn: State<ConnState>,
    today: Long,
    dm: Boolean,
    receiptsHere: Protocol.Receipts?,
    copy: Copy,
    typingHere: List<String>,
    agentChat: Boolean,
    lastIndex: Int,
    reporting: MutableState<Pair<String, Long?>?>,
    blocking: MutableState<String?>,
    atBottom: State<Boolean>,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
    pad: PaddingValues,
) {
    // The scaffold padding is applied first and imePadding last, so the keyboard inset shrinks the
    // column and lifts the composer above the keyboard.
    Column(modifier = Modifier.padding(pad).fillMaxSize().imePadding()) {
        if (canAddAgent) {
            // Leaving a direct chat's agent set closes the chat; a room stays open.
            ChatAgentsBar(repo, id, agentsReload.value, { if (!isRoom) onBack() })
        }
        // weight(1f) gives the list all height left over after the bar, knock card, error text and
        // composer, which keeps those pinned below it.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(start = 10.dp, top = 4.dp, end = 10.dp, bottom = 8.dp),
            ) {
                // The helper extends the enclosing LazyListScope, so it emits its items into this
                // list.
                chatScreenListItems(
                    rows,
                    typingHere,
                    conn,
                    today,
                    isRoom,
                    dm,
                    receiptsHere,
                    repo,
                    copy,
                    reporting,
                    blocking,
                    agentChat,
                )
            }
            // The jump button appears only when the list is scrolled away from the bottom and
            // there is at least one row, so an empty chat never shows it.
            if (!atBottom.value && rows.isNotEmpty()) {
                // The click scrolls to lastIndex as the caller computed it for this composition.
                SmallFloatingActionButton(
                    onClick = { scope.chatScreenJumpToLatest(listState, lastIndex) },
                    modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp).testTag("jump-latest"),
                    shape = CircleShape,
                    containerColor = MaterialTheme.colorScheme.surface,
                    contentColor = MaterialTheme.colorScheme.primary,
                ) {
                    Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null)
                }
            }
        }
        // The card stays visible whenever knockState is non-null, and it counts as sent only when
        // the value is exactly "sent".
        knockState.value?.let { st ->
            KnockCard(id, st == "sent", draft.value) { note ->
                error.value = null
                // When the Result succeeds, knockState becomes "sent" and the card is redrawn in
                // its sent form. When it fails, the exception message is shown in the error text.
                repo
                    .knock(id, note)
                    .onSuccess { knockState.value = "sent" }
                    .onFailure { e -> error.value = e.message }
            }
        }
        error.value?.let {
            Text(
                it,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
            )
        }
        // Sending is allowed only while no send is in flight, the draft is not blank and the
        // connection is Online. In a room with a null roomName, the placeholder falls back to
        // displayName(id).
        Composer(
            draft.value,
            { draft.value = it },
            !sending.value && draft.value.isNotBlank() && conn.value is ConnState.Online,
            if (isRoom) "Message " + (roomName ?: displayName(id)) else "Message",
            { scope.chatScreenSend(repo, id, isRoom, draft, sending, error, knockState) },
        )
    }
}
