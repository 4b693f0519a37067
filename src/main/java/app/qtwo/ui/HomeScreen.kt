/*
 * Builds the signed-in home screen from the repository's conversation, knock, connection and
 * account flows, each read as Compose state. The top bar carries the pug, the wordmark and a
 * ConnectionChip, with ways to Agents and Settings. One list shows incoming requests (knocks) with
 * accept and decline, then the conversations, newest first; a row opens its chat. The New chat
 * button opens a dialog that lists the addresses already talked to (ContactRowContent) and takes
 * an address, which opens its chat (OpenContactAction), or a room, which is joined first. A room
 * the server refuses to create for this address's domain opens UseDomain for the domain it names.
 */
package app.qtwo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.qtwo.protocol.Knock
import app.qtwo.protocol.Protocol
import app.qtwo.state.ChatRepository
import app.qtwo.state.Conversation
import kotlinx.coroutines.launch

/** Home: requests, conversations, a new chat, and ways to Agents and Settings. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    repo: ChatRepository,
    onOpenChat: (String) -> Unit,
    onOpenAgents: () -> Unit,
    onOpenAgentUseDomain: (String) -> Unit,
    onOpenSettings: () -> Unit,
) {
    val conversations by repo.conversations.collectAsStateCompat()
    val knocks by repo.knocks.collectAsStateCompat()
    val conn by repo.conn.collectAsStateCompat()
    val account by repo.account.collectAsStateCompat()
    val scope = rememberCoroutineScope()
    var error by remember { mutableStateOf<String?>(null) }
    var newChat by remember { mutableStateOf(false) }

    // Answers one knock; a failure becomes the error line.
    fun answer(block: suspend () -> Unit) {
        error = null
        scope.launch { try { block() } catch (e: Exception) { error = friendlyError(e) } }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        PugAvatar(32.dp)
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Wordmark(fontSize = 22)
                            ConnectionChip(conn)
                        }
                    }
                },
                actions = {
                    TextButton(onClick = onOpenAgents, modifier = Modifier.testTag("open-agents")) { Text("Agents") }
                    TextButton(onClick = onOpenSettings, modifier = Modifier.testTag("open-settings")) { Text("Settings") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(onClick = { newChat = true }, modifier = Modifier.testTag("new-chat")) {
                Text("New chat")
            }
        },
    ) { padding ->
        LazyColumn(modifier = Modifier.padding(padding).fillMaxSize().testTag("home-list")) {
            if (knocks.isNotEmpty()) {
                item { Box(Modifier.padding(horizontal = 16.dp)) { SectionLabel("Requests") } }
                items(knocks) { k ->
                    KnockRow(
                        k, me = account?.addr.orEmpty(),
                        onAccept = { answer { repo.acceptKnock(k) } },
                        onDecline = { answer { repo.declineKnock(k) } },
                    )
                }
            }
            error?.let { item { Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) { ErrorText(it) } } }
            if (conversations.isEmpty()) {
                item {
                    Text(
                        "No chats yet. Start one with New chat.",
                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    )
                }
            }
            items(conversations, key = { it.id }) { c -> ConversationRow(c) { onOpenChat(c.id) } }
        }
    }

    if (newChat) {
        NewChatDialog(
            repo = repo,
            contacts = conversations.filterNot { it.isRoom }.map { it.id },
            onOpenChat = onOpenChat,
            onOpenAgentUseDomain = onOpenAgentUseDomain,
            onDismiss = { newChat = false },
        )
    }
}

/** One conversation: icon, name or id, who invited, the last message and the unread count. */
@Composable
private fun ConversationRow(c: Conversation, onOpen: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .testTag("conversation-row"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        InitialAvatar(c.id, 48.dp, icon = c.icon)
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(c.name ?: c.id, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            c.invitedBy?.let { Text("Invited by $it", color = teal, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            c.last?.let {
                Text(it.text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (c.unread > 0) {
            Spacer(Modifier.width(8.dp))
            CountBadge(c.unread)
        }
    }
}

/** One incoming request: who knocked, on what (unless on me), the note, and accept / decline. */
@Composable
private fun KnockRow(k: Knock, me: String, onAccept: () -> Unit, onDecline: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).testTag("knock-row"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        InitialAvatar(k.from, 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            AddressLine(k.from, bold = true, fontSize = 15)
            if (k.target != me) Text("to ${k.target}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            if (k.body.isNotBlank()) Text(k.body, fontSize = 14.sp)
        }
        TextButton(onClick = onAccept, modifier = Modifier.testTag("knock-accept")) { Text("Accept") }
        TextButton(onClick = onDecline, modifier = Modifier.testTag("knock-decline")) {
            Text("Decline", color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * New chat: pick someone already talked to, or type an address (opened at once) or a room (joined
 * first). A refusal to create the room for this domain opens UseDomain for the domain it names.
 */
@Composable
private fun NewChatDialog(
    repo: ChatRepository,
    contacts: List<String>,
    onOpenChat: (String) -> Unit,
    onOpenAgentUseDomain: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var draft by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val contactRow = ContactRowContent(contacts, onOpenChat, repo)

    // A room is joined before its chat opens.
    fun joinRoom() {
        busy = true
        scope.launch {
            try {
                repo.join(draft)
                onOpenChat(draft)
            } catch (e: Exception) {
                val domain = Protocol.roomCreateRefusedDomain(e)
                if (domain != null) onOpenAgentUseDomain(domain) else error = friendlyError(e)
            } finally { busy = false }
        }
    }

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("New chat") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it.trim().lowercase(); error = null },
                    label = { Text("Address or #room") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("new-chat-addr"),
                )
                error?.let { ErrorText(it) }
                if (contacts.isNotEmpty()) {
                    SectionLabel("Contacts")
                    LazyColumn(modifier = Modifier.heightIn(max = 240.dp)) {
                        items(contacts.size) { i -> contactRow(this, i) }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = if (Protocol.isAddress(draft)) OpenContactAction(onOpenChat, draft) else ::joinRoom,
                enabled = !busy && (Protocol.isAddress(draft) || Protocol.isRoom(draft)),
                modifier = Modifier.testTag("new-chat-open"),
            ) { Text("Open") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("Cancel") } },
    )
}
