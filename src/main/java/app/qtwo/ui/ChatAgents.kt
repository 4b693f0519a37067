/*
 * Shows a scrollable strip of chips for the agents in a chat, each with a status dot, its label,
 * an optional room role and a status phrase, and opens a management dialog when a chip is tapped.
 * ChatAgentsBar polls the repository for agents, role definitions and role assignments, then hands
 * the tapped agent and its assigned role id to AgentDialog. The dialog sends every action through
 * one local helper that tracks busy state and errors, and reports back whether the agent was
 * removed. The bar answers by closing the dialog and bumping a counter that restarts its polling
 * at once. seenAgo and agentState turn raw agent fields into the words and colours both views
 * share, and RolePicker lists the role choices.
 */
package app.qtwo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.qtwo.protocol.ConnState
import app.qtwo.protocol.ServerLine
import app.qtwo.state.ChatRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Clock

/** "3 h ago" / "2 days ago": a coarse description of how long ago [lastSeen] was. */
fun seenAgo(lastSeen: Long?, now: Long = Clock.System.now().epochSeconds): String? {
    // A null lastSeen means no time is known, so callers get null and choose their own wording.
    if (lastSeen == null) return null
    // The clamp makes a lastSeen later than now read as "just now" rather than a negative count.
    val s = (now - lastSeen).coerceAtLeast(0)
    return when {
        s < 60 -> "just now"
        s < 3_600 -> "${s / 60} min ago"
        s < 86_400 -> "${s / 3_600} h ago"
        // Integer division truncates, so 5,000 s gives "1 h ago". Anything from 86,400 to 172,799
        // s is the singular "1 day ago", and 200,000 s gives "2 days ago".
        s < 2 * 86_400 -> "1 day ago"
        else -> "${s / 86_400} days ago"
    }
}

/**
 * Amber marks any status other than "claimed" and "expired", and Red marks only "expired".
 */
private val Amber = Color(0xFFE0A030)
private val Red = Color(0xFFD0453A)

/** The dot and words for one agent, shared by the bar and the dialog. */
@Composable
private fun agentState(a: ServerLine.Agent): Pair<Color, String> = when {
    // The branches are tested in order, so a claimed agent that is online is always teal. A
    // claimed agent that is offline falls through to the next branch.
    a.status == "claimed" && a.online -> teal to "Online"
    a.status == "claimed" -> MaterialTheme.colorScheme.outline to
            when (val ago = seenAgo(a.lastSeen)) {
                null -> "Token active, offline"
                else -> "Offline, seen $ago"
            }
    a.status == "expired" -> Red to "Code expired"
    else -> Amber to "Waiting to log in"
}

/**
 * Draws nothing until at least one agent has been fetched. Changing reload forces a refetch, and
 * onRemoved fires only after the dialog removes an agent.
 */
@Composable
fun ChatAgentsBar(repo: ChatRepository, chat: String, reload: Int, onRemoved: () -> Unit = {}) {
    val conn by repo.conn.collectAsStateCompat()
    val roomChanges by repo.roomChanges.collectAsStateCompat()
    // These lists are keyed on chat, so switching chats starts empty instead of showing the
    // previous chat's agents. open and bump are not keyed.
    var agents by remember(chat) { mutableStateOf(emptyList<ServerLine.Agent>()) }
    var defs by remember(chat) { mutableStateOf(emptyList<ServerLine.RoleDef>()) }
    var assigned by remember(chat) { mutableStateOf(emptyMap<String, String>()) }
    var open by remember { mutableStateOf<ServerLine.Agent?>(null) }
    var bump by remember { mutableStateOf(0) } // bumped after a dialog action so the bar refetches at once
    // When the connection stops being Online, the effect restarts with online false and the loop
    // body never runs, so polling stops until the connection returns.
    val online = conn is ConnState.Online
    // Re-poll every 20 s while online.
    LaunchedEffect(chat, online, roomChanges, reload, bump) {
        while (online) {
            // Never wiped on failure: a transient error keeps the last-known bar.
            runCatching { agents = repo.chatAgents(chat) }
            // Roles are only fetched for rooms.
            if (chat.startsWith("#")) {
                runCatching { defs = repo.roleDefs() }
                // Assignments are skipped while no role definitions are known, because an assigned
                // id with no matching definition yields no role text anyway.
                if (defs.isNotEmpty()) runCatching { assigned = repo.chatRoles(chat) }
            }
            // delay can be cancelled, so a key change or leaving composition ends the loop during
            // the wait.
            delay(20_000)
        }
    }

    if (agents.isEmpty()) return
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 6.dp).testTag("chat-agents"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        for (a in agents) {
            val (dot, state) = agentState(a)
            // Keyed by address, not by label.
            val role = defs.firstOrNull { it.id == assigned[a.addr] }
            Row(
                Modifier.clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable { open = a }
                    .padding(horizontal = 10.dp, vertical = 6.dp)
                    .testTag("chat-agent-${a.label}"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
                Spacer(Modifier.size(6.dp))
                Text(a.label, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                if (role != null) {
                    Spacer(Modifier.size(6.dp))
                    Text(role.name, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = teal)
                }
                Spacer(Modifier.size(6.dp))
                Text(state, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }

    // The dialog receives the agent's role id from the last fetch. onChanged closes the dialog and
    // increments bump, so the bar refetches without waiting out the 20 s.
    open?.let { a ->
        AgentDialog(repo, chat, a, defs, assigned[a.addr],
            onClose = { open = null },
            onChanged = { removed ->
                open = null; bump++
                if (removed) onRemoved()
            })
    }
}

@Composable
private fun AgentDialog(repo: ChatRepository, chat: String, a: ServerLine.Agent,
                        defs: List<ServerLine.RoleDef>, role: String?,
                        onClose: () -> Unit, onChanged: (removed: Boolean) -> Unit) {
    val account by repo.account.collectAsStateCompat()
    val server = repo.server.collectAsStateCompat()
    val copy = rememberClipboardCopier()
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }

    // Runs one action: its result goes to onChanged, a failure becomes the error line.
    fun act(block: suspend () -> Boolean) {
        // busy disables every action button until the coroutine finishes, and clearing error hides
        // an earlier failure when a new action starts.
        busy = true; error = null
        scope.launch {
            // The Boolean from block means the agent was removed. onChanged runs only when block
            // succeeds, and the finally clears busy either way.
            try { onChanged(block()) }
            catch (e: Exception) {
                // Any exception becomes the error text at the bottom of the dialog, and the dialog
                // stays open.
                error = friendlyError(e)
            }
            finally { busy = false }
        }
    }

    // Without a signed-in account there is no address for the start command, so nothing is drawn.
    val me = account?.addr ?: return
    // Chats whose name starts with "#" count as rooms. Only rooms get the role picker and the
    // remove button.
    val isRoom = chat.startsWith("#")
    val (dot, state) = agentState(a)

    AlertDialog(onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Dismiss") } },
        title = { Text(a.label) },
        text = {
            // Scrolls, so the last buttons stay reachable on a short screen.
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                AddressLine(a.addr, fontSize = 13)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
                    Spacer(Modifier.size(6.dp))
                    Text(state, fontSize = 14.sp)
                }

                // Only offered while the agent has not claimed its token.
                if (a.status != "claimed") OutlinedButton(
                    onClick = {
                        // A fresh code is minted for the agent and its invite is copied.
                        // Returning false closes the dialog and refreshes the bar without calling
                        // onRemoved.
                        act { AgentInviteAction(repo, a, copy, me, chat, server, isRoom)() }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("agent-new-code"),
                    enabled = !busy,
                ) { Text("New login code") }

                if (isRoom && defs.isNotEmpty()) {
                    RolePicker(defs, role, enabled = !busy) { pick ->
                        act { AgentSetRoleAction(repo, a, chat, pick)() }
                    }
                }

                // Rooms only.
                if (isRoom) OutlinedButton(
                    onClick = {
                        // Removal takes the agent out of this room only. Any failure is thrown,
                        // so act shows it as an error.
                        act { AgentRemoveFromChatAction(repo, a, chat)() }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("agent-remove-from-chat"),
                    enabled = !busy,
                ) { Text("Remove from chat") }

                // Deleting takes two taps. The first only sets confirmDelete, which shows this
                // warning and relabels the button, and the second deletes the agent.
                if (confirmDelete) Text(
                    "Delete ${a.label}? Its token stops working everywhere.",
                    fontSize = 13.sp, color = MaterialTheme.colorScheme.error,
                )
                TextButton(
                    onClick = {
                        if (!confirmDelete) confirmDelete = true
                        // Both removal actions return true, so onRemoved fires only after a
                        // delete or a removal from the chat.
                        else act { AgentRemoveAction(repo, a)() }
                    },
                    modifier = Modifier.testTag("agent-delete"),
                    enabled = !busy,
                ) {
                    Text(if (confirmDelete) "Yes, delete it" else "Delete agent",
                        color = MaterialTheme.colorScheme.error)
                }
                error?.let { ErrorText(it) }
            }
        })
}

/** The room's role menu: "No role" first, then the room's roles. */
@Composable
private fun RolePicker(defs: List<ServerLine.RoleDef>, current: String?,
                       enabled: Boolean, onPick: (String?) -> Unit) {
    Column(Modifier.testTag("agent-roles"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Role in this chat", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // A null entry heads the list to stand for "No role". Picking it passes null to onPick,
        // which AgentSetRoleAction then sends as "none".
        val options: List<ServerLine.RoleDef?> = listOf(null) + defs
        for (d in options) {
            // When current is null, the null entry matches, so "No role" shows as selected. When
            // current is an id not in defs, no row is selected.
            val selected = d?.id == current
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(if (selected) teal.copy(alpha = 0.15f)
                    else MaterialTheme.colorScheme.surfaceVariant)
                    .clickable(enabled = enabled && !selected) { onPick(d?.id) }
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .testTag("agent-role-${d?.id ?: "none"}"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the selected row gets a filled teal dot; the others keep a transparent dot
                // of the same size so the labels stay aligned.
                Box(Modifier.size(8.dp).clip(CircleShape)
                    .background(if (selected) teal else Color.Transparent))
                Spacer(Modifier.size(8.dp))
                Column {
                    Text(d?.name ?: "No role", fontSize = 14.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
                    Text(d?.line ?: "Answers like a normal agent", fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
