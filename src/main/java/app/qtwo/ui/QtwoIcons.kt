/*
 * The app's icon set: each member names the role of an icon on the screens and points at one of
 * the Material icons, so a screen asks for QtwoIcons.back rather than for a particular glyph.
 */
package app.qtwo.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.ui.graphics.vector.ImageVector

object QtwoIcons {
    val back: ImageVector = Icons.AutoMirrored.Filled.ArrowBack
    val language: ImageVector = Icons.Outlined.Language
    val block: ImageVector = Icons.Outlined.Block
    val help: ImageVector = Icons.AutoMirrored.Outlined.HelpOutline
    val description: ImageVector = Icons.Outlined.Description
    val lock: ImageVector = Icons.Outlined.Lock
    val logout: ImageVector = Icons.AutoMirrored.Outlined.Logout
    val delete: ImageVector = Icons.Outlined.Delete
    val chevronRight: ImageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight
    val checkCircle: ImageVector = Icons.Filled.CheckCircle
    val copy: ImageVector = Icons.Outlined.ContentCopy
}
