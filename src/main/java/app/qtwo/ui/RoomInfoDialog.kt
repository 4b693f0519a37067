/*
 * Shows a dialog for editing one room's shared display name and icon, seeded from the repository's
 * room-info map and saved back through the repository. The name field and a grid of icon cells
 * edit local Compose state. Nothing reaches the repository until Save launches a coroutine that
 * calls setRoomInfo with the current name and icon. A busy flag disables Save while that call
 * runs, and a failure keeps the dialog open with a readable error. IconCell draws each grid entry
 * and reports taps back to the dialog, which owns the selected icon.
 */
package app.qtwo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.qtwo.protocol.ServerLine
import app.qtwo.state.ChatRepository
import app.qtwo.state.ROOM_NAME_MAX
import kotlinx.coroutines.launch

/** Set a room's display name and icon, seen by everyone in the room. */
@Composable
fun RoomInfoDialog(repo: ChatRepository, room: String, onDismiss: () -> Unit) {
    // Collected as state, so a change to the shared room-info map recomposes the dialog.
    val info by repo.roomInfo.collectAsStateCompat()
    val current: ServerLine.RoomInfo? = info[room]
    // Keyed on room, the name and icon drafts are seeded once per room from the stored info (empty
    // name and no icon if the room has none yet), so later map updates do not overwrite what the
    // user is typing.
    var name by remember(room) { mutableStateOf(current?.name ?: "") }
    var icon by remember(room) { mutableStateOf(current?.icon) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    AlertDialog(
        modifier = Modifier.testTag("room-info-dialog"),
        onDismissRequest = onDismiss,
        title = { Text("Room") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The avatar preview uses the draft icon, so picking a cell updates it before
                    // anything is saved.
                    InitialAvatar(room, size = 52.dp, icon = icon)
                    Spacer(Modifier.width(12.dp))
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it.replace('\n', ' ').take(ROOM_NAME_MAX) },
                        modifier = Modifier.weight(1f).testTag("room-name"),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                        label = { Text("Name") },
                        placeholder = { Text(displayName(room)) },
                    )
                }
                Text("Everyone in $room sees it.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)

                Text("Icon", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // The no-icon option (`null`, shown as "#") comes first, then the emoji.
                val choices: List<String?> = listOf<String?>(null) + RoomIconChoices
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The 39 icon strings plus the leading null make 40 choices, so chunking by
                    // ICONS_PER_ROW (8) gives five full rows; each cell takes an equal weight of
                    // its row's width.
                    for (row in choices.chunked(ICONS_PER_ROW)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            for (choice in row) {
                                IconCell(
                                    icon = choice,
                                    chosen = choice == icon,
                                    modifier = Modifier.weight(1f),
                                ) { icon = choice }
                            }
                        }
                    }
                }
                // Rendered only after a failed save, because a new Save attempt clears error
                // first.
                error?.let { ErrorText(it) }
            }
        },
        confirmButton = {
            Button(
                modifier = Modifier.testTag("room-info-save"),
                onClick = {
                    busy = true; error = null
                    scope.launch {
                        try {
                            repo.setRoomInfo(room, name, icon)
                            // Closes only after setRoomInfo returns normally; if it throws,
                            // onDismiss is skipped and the dialog stays open with the error text.
                            onDismiss()
                        } catch (e: Exception) {
                            error = friendlyError(e)
                        } finally { busy = false }
                    }
                },
                enabled = !busy,
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

private const val ICONS_PER_ROW = 8

val RoomIconChoices: List<String> = listOf(
    "\ud83d\udcac", "\ud83d\udc4b", "\ud83e\udd1d", "\ud83d\udc65", "\ud83c\udf89", "\u2764\ufe0f", "\u2b50",
    "\ud83d\udd25", "\ud83d\ude80", "\ud83d\udca1", "\ud83c\udfaf", "\ud83d\udccc", "\ud83d\udce3", "\ud83d\udd14",
    "\u2705", "\ud83d\udcbc", "\ud83c\udfe2", "\ud83c\udfe0", "\ud83d\uded2", "\ud83d\udce6", "\ud83d\ude9a",
    "\ud83d\udcb0", "\ud83d\udcc8", "\ud83d\udee0\ufe0f", "\u2699\ufe0f", "\ud83d\udc1b", "\ud83e\udd16",
    "\ud83d\udd12", "\ud83d\udcda", "\ud83c\udf93", "\ud83c\udf31", "\u2615", "\ud83c\udf55", "\ud83c\udf82",
    "\ud83c\udfae", "\ud83c\udfa7", "\u2708\ufe0f", "\ud83c\udf0d", "\ud83d\udc36",
)

/**
 * One cell in the icon grid. `null` is the no-icon "#" cell.
 */
@Composable
private fun IconCell(
    icon: String?,
    chosen: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val ring = if (chosen) MaterialTheme.colorScheme.primary else Color.Transparent
    val bg = if (chosen) MaterialTheme.colorScheme.primaryContainer else Color.Transparent
    // aspectRatio turns the weighted width into a square cell; clip comes before background and
    // clickable, so both the fill and the touch ripple stay inside the circle.
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .clip(CircleShape)
            .background(bg)
            .border(2.dp, ring, CircleShape)
            .clickable(onClick = onClick)
            .semantics {
                // Accessibility services announce the icon string itself or "No icon", and
                // selected exposes which cell is the current choice.
                contentDescription = icon ?: "No icon"
                selected = chosen
            },
        contentAlignment = Alignment.Center,
    ) {
        if (icon == null) {
            Text("#", fontSize = 18.sp, fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary)
        } else {
            Text(icon, fontSize = 20.sp)
        }
    }
}
