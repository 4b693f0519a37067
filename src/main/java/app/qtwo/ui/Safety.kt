/*
 * Confirmation and reporting dialogs for user safety and account actions, built with Compose
 * Material 3. Each dialog keeps its own remembered state and runs its network call through
 * ChatRepository in a coroutine scope tied to the composition. While a call runs, a busy flag
 * disables the confirm and cancel buttons and blocks outside dismissal. A failure message is shown
 * inline, and the caller's callbacks run only when the dialog reaches its outcome. TermsAgreement
 * is a separate, stateless checkbox row with tappable policy links.
 */
package app.qtwo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.qtwo.state.ChatRepository

import kotlinx.coroutines.launch

/**
 * Targets of the tappable spans in TermsAgreement; LinkAnnotation.Url hands them to the platform
 * URI handler when tapped.
 */
const val TERMS_URL = "https://chat.example/terms/"
const val PRIVACY_URL = "https://chat.example/privacy/"
const val SUPPORT_URL = "https://chat.example/support/"

/**
 * The first entry is ReportDialog's default choice, and the chosen string itself is sent to
 * repo.report, so editing a wording changes what gets submitted.
 */
private val REASONS = listOf(
    "Spam or scam",
    "Harassment or hate",
    "Sexual or violent content",
    "Pretending to be someone else",
    "Something else",
)

/** Checkbox line accepting the terms of use and the privacy policy. */
@Composable
fun TermsAgreement(checked: Boolean, onChange: (Boolean) -> Unit) {
    // One style instance is shared by both links so they render alike.
    val link = TextLinkStyles(SpanStyle(color = Teal, fontWeight = FontWeight.Medium))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // State is fully hoisted: the box only changes when the caller feeds a new checked value
        // back after onChange.
        Checkbox(checked, onChange, modifier = Modifier.testTag("terms-agree"))
        // Only the text inside the withLink blocks is tappable; the surrounding text is plain.
        Text(buildAnnotatedString {
            append("I agree to the ")
            withLink(LinkAnnotation.Url(TERMS_URL, link)) { append("Terms of Use") }
            append(" and ")
            withLink(LinkAnnotation.Url(PRIVACY_URL, link)) { append("Privacy Policy") }
            append(". No abusive or objectionable content.")
        }, fontSize = 13.sp)
    }
}

/** Report a message (msgId) or a user (msgId == null). Offers blocking too. */
@Composable
fun ReportDialog(
    repo: ChatRepository,
    addr: String,
    msgId: Long?,
    onDismiss: () -> Unit,
    onDone: (blocked: Boolean) -> Unit,
) {
    // Coroutines launched here are cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    var reason by remember { mutableStateOf(REASONS[0]) }
    var details by remember { mutableStateOf("") }
    var blockToo by remember { mutableStateOf(true) }
    // busy disables both buttons and outside dismissal while a report is in flight.
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // Set only after a successful report; it swaps the form for the confirmation dialog below.
    var done by remember { mutableStateOf(false) }

    // Both closing paths call onDone with the checkbox value in effect at success, so the caller
    // learns whether blocking was requested; with blockToo true the text adds the blocked
    // sentence.
    if (done) {
        AlertDialog(
            onDismissRequest = { onDone(blockToo) },
            confirmButton = {
                TextButton(onClick = { onDone(blockToo) }, modifier = Modifier.testTag("report-close")) { Text("Close") }
            },
            title = { Text("Report sent") },
            text = {
                Text(
                    "The Harbor team reviews every report within 24 hours and removes " +
                        "content and accounts that break the rules." +
                        if (blockToo) " $addr is blocked and can no longer reach you." else ""
                )
            },
        )
        // Returning here keeps the form dialog from also being shown on top of the confirmation.
        return
    }

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(if (msgId != null) "Report message" else "Report $addr") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Only message reports show the sender line; user reports already name addr in the
                // title.
                if (msgId != null) {
                    Text("From $addr", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
                // The whole row is the click target with the RadioButton role, and the button's
                // onClick is null so there is a single clickable, accessible node per reason.
                REASONS.forEach { r ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .selectable(r == reason, role = Role.RadioButton) { reason = r },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = r == reason, onClick = null)
                        Text(r, fontSize = 15.sp, modifier = Modifier.padding(start = 8.dp))
                    }
                }
                // take(400) caps the stored text, so pasting 500 characters keeps only the first
                // 400; maxLines limits height, not length.
                OutlinedTextField(
                    value = details,
                    onValueChange = { details = it.take(400) },
                    modifier = Modifier.fillMaxWidth().testTag("report-details"),
                    label = { Text("Details (optional)") },
                    maxLines = 3
                )
                // Same pattern as the reason rows: the row toggles and the Checkbox has no handler
                // of its own.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .toggleable(blockToo, role = Role.Checkbox) { blockToo = it },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(blockToo, null)
                    Text("Also block $addr", fontSize = 15.sp, modifier = Modifier.padding(start = 8.dp))
                }
                // Shows the last failure; pressing send clears it before retrying.
                err?.let { ErrorText(it) }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    busy = true; err = null
                    scope.launch {
                        // Details are trimmed, so whitespace-only input is sent as empty; msgId
                        // null means a user report. Blocking is attempted only after the report
                        // succeeds, and done is set once block returns; a failed block clears
                        // blockToo, so neither the confirmation nor onDone claims a block.
                        repo.report(addr, reason, details.trim(), msgId?.toULong())
                            .onSuccess {
                                if (blockToo) repo.block(addr).onFailure { blockToo = false }
                                done = true
                            }
                            .onFailure { err = it.message }
                        // Runs after either outcome, re-enabling the form on failure; on success
                        // done is already true, so the confirmation appears.
                        busy = false
                    }
                },
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                modifier = Modifier.testTag("report-send")
            ) { Text("Send report") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text("Cancel") }
        }
    )
}

/**
 * Confirms blocking addr. onBlocked runs only when repo.block succeeds. A failure shows its
 * message inline and re-enables the buttons. busy keeps the dialog open while the call runs.
 */
@Composable
fun BlockDialog(
    repo: ChatRepository,
    addr: String,
    onDismiss: () -> Unit,
    onBlocked: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("Block $addr?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "They can no longer message you, ask to connect or invite you, and their " +
                        "messages are hidden from you, also in rooms. They are not told."
                )
                Text(
                    "You can unblock them in Settings.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp
                )
                // Error from the last attempt, cleared on each new try.
                err?.let { ErrorText(it) }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    busy = true; err = null
                    scope.launch { repo.block(addr).onSuccess { onBlocked() }.onFailure { err = it.message }; busy = false }
                },
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                modifier = Modifier.testTag("block-confirm")
            ) { Text("Block") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("Cancel") } }
    )
}

/** Permanent account and data deletion. */
@Composable
fun DeleteAccountDialog(repo: ChatRepository, addr: String, onDismiss: () -> Unit) {
    // Only failure is handled here: the message is shown and busy is cleared so the user can retry
    // or cancel; on success the dialog just clears busy and calls no callback.
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // Outside taps and the cancel button are ignored while the deletion request runs.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("Delete account?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("This permanently deletes $addr, your messages, your agents and your rooms that have no one else in them, and signs you out on every device.")
                Text("It cannot be undone.", fontWeight = FontWeight.SemiBold)
                err?.let { ErrorText(it) }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    busy = true; err = null
                    scope.launch { repo.deleteAccount().onFailure { err = it.message }; busy = false }
                },
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                modifier = Modifier.testTag("delete-account-confirm")
            ) { Text("Delete") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("Cancel") } }
    )
}
