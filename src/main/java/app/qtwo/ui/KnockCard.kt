/*
 * Renders a card that asks the user to send a request to an address, or confirms that the request
 * has gone out. A one-line note of at most 200 characters goes to the caller's suspending onSend,
 * which runs in a coroutine tied to this composable. A busy flag disables the button while that
 * call runs.
 */
package app.qtwo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
internal fun KnockCard(addr: String, sent: Boolean, initialNote: String, onSend: suspend (String) -> Unit) {
    // The scope is cancelled when the card leaves composition, and any pending onSend is cancelled
    // with it.
    val scope = rememberCoroutineScope()
    // The note is kept on one line and capped at 200 characters.
    var note by remember(addr) { mutableStateOf(initialNote.replace('\n', ' ').take(200)) }
    // Unlike the note, busy is not keyed to addr, so it survives an address change.
    var busy by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
            .testTag("knock-card")
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.primaryContainer)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The card never sets sent itself, so the caller must pass true after a send for the
        // confirmation to show.
        if (sent) {
            Text("Request sent. You can write once they accept.", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        } else {
            Text("Ask $addr first", fontWeight = FontWeight.SemiBold)
            OutlinedTextField(
                value = note,
                onValueChange = { note = it.replace('\n', ' ').take(200) },
                label = { Text("Optional note") },
                modifier = Modifier.fillMaxWidth().testTag("knock-note"),
                singleLine = true,
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                Button(
                    enabled = !busy,
                    modifier = Modifier.testTag("knock-send"),
                    onClick = {
                        busy = true
                        scope.launch {
                            onSend(note)
                            // Runs only after onSend returns, which enables the button again.
                            busy = false
                        }
                    },
                ) { Text("Send request") }
            }
        }
    }
}
