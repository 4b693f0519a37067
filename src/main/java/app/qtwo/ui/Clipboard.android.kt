/*
 * Copies text to the Android clipboard from composables: rememberClipboardCopier captures the
 * current context and returns a callback that hands label, value and sensitivity to
 * copyToClipboard, which builds a plain-text clip and sets it as the primary clip.
 */
package app.qtwo.ui

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** A copy-to-clipboard callback: clip label, copied value, and whether the value is sensitive. */
typealias Copy = (label: String, value: String, sensitive: Boolean) -> Unit

@Composable
fun rememberClipboardCopier(): (label: String, value: String, sensitive: Boolean) -> Unit {
    val context = LocalContext.current
    // Keyed on context, remember keeps the same lambda across recompositions and builds a new one
    // only when the context changes.
    return remember(context) { { label, value, sensitive -> copyToClipboard(context, label, value, sensitive) } }
}

private fun copyToClipboard(context: Context, label: String, value: String, sensitive: Boolean) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText(label, value)
    if (sensitive) {
        // The sensitive flag must be placed in the description extras before setPrimaryClip, or
        // the clip is published without it.
        clip.description.extras = PersistableBundle().apply {
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
    }
    cm.setPrimaryClip(clip)
    // Toast only on versions before Android 13.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        Toast.makeText(context, "$label copied", Toast.LENGTH_SHORT).show()
    }
}
