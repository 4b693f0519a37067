/*
 * Shows a dialog that creates an agent for a chat and gives the user an invite to paste into that
 * agent. It reads the signed-in account and the server from the repository and prefills a free
 * agent name. On confirm it calls addAgentToChat, builds the invite from the returned claim and
 * room, and copies it to the clipboard. The room state switches the dialog from the name form to a
 * success view, and dismissing after success opens that room rather than only closing.
 */
package app.qtwo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.qtwo.state.AgentInstructions
import app.qtwo.state.ChatRepository

import kotlinx.coroutines.launch

// "Add agent": adds a new agent to this chat and copies the instructions
// the user pastes into the agent (see AgentInstructions).
@Composable
fun AddAgentDialog(repo: ChatRepository, chat: String, onDismiss: () -> Unit, onRoom: (String) -> Unit) {
    val acct by repo.account.collectAsStateCompat()
    val server by repo.server.collectAsStateCompat()
    val copy = rememberClipboardCopier()
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    var room by remember { mutableStateOf<String?>(null) } // set after success
    // Without an account nothing is drawn, because the address is needed for both the name preview
    // and the invite text.
    val me = acct?.addr ?: return

    // Keyed on Unit, this runs once when the dialog enters composition and asks the repository for
    // a suggested name only while the field is still empty.
    LaunchedEffect(Unit) { if (name.isEmpty()) name = repo.freeAgentName() }

    // After success, every way of dismissing the dialog leads into the room, so the user lands in
    // the chat the agent is about to join.
    AlertDialog(
        onDismissRequest = { room?.let(onRoom) ?: onDismiss() },
        title = { Text(if (room != null) "Invite copied" else "Add an agent") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (room != null) {
                    Text("Paste it into your agent. It joins $room by itself.", fontSize = 14.sp)
                } else {
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it.lowercase().filter { c -> c.isLetterOrDigit() || c == '-' || c == '_' }.take(32) },
                        label = { Text("Name") },
                        singleLine = true,
                        supportingText = { Text("${me.substringBefore('@')}.${name.ifEmpty { "…" }}@${me.substringAfterLast('@')}") },
                        modifier = Modifier.fillMaxWidth().testTag("add-agent-name"),
                    )
                    // A chat id without a leading '#' is treated as not yet a group, so the user
                    // is told it will be turned into one.
                    if (!chat.startsWith("#")) {
                        Text("This chat becomes a group with both agents.",
                            fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                err?.let { ErrorText(it) }
            }
        },
        confirmButton = {
            if (room != null) {
                TextButton(onClick = { onRoom(room!!) }, modifier = Modifier.testTag("add-agent-done")) { Text("Open chat") }
            } else {
                Button(
                    enabled = !busy && name.isNotEmpty(),
                    onClick = {
                        busy = true; err = null
                        scope.launch {
                            // Any failure in creating the agent or copying the invite becomes
                            // readable error text, and busy is cleared in every case.
                            try {
                                // The returned room id can differ from chat, so later steps use
                                // the room id and not the original chat.
                                val (roomId, claim) = repo.addAgentToChat(chat, name)
                                copy("QueueTwo agent invite",
                                    AgentInstructions.text(me, claim, server.host, roomId), true)
                                // Room is set only after the copy succeeds, so a failure leaves
                                // the form in place for another try.
                                room = roomId
                            } catch (e: Exception) { err = friendlyError(e) }
                            finally { busy = false }
                        }
                    },
                    modifier = Modifier.testTag("add-agent-copy"),
                ) {
                    // While the request runs, a small spinner takes the place of the icon and
                    // label.
                    if (busy) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    else Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(QtwoIcons.copy, null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.size(6.dp))
                        Text("Copy invite")
                    }
                }
            }
        },
        dismissButton = { if (room == null) TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
