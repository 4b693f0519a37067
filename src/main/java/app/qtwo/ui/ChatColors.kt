/*
 * Each colour is a composable getter that rereads isSystemInDarkTheme on every access, so it
 * follows the current system theme instead of being fixed once.
 */
package app.qtwo.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/*Chat background colours for light and dark mode. Paw ink is the dark teal at low alpha in light mode and a faint white in dark mode.*/
object ChatColors {
    /**
     * The 0xFF prefix makes both wall colours fully opaque.
     */
    val wallTop @Composable get() = Color(if (isSystemInDarkTheme()) 0xFF0F1A19 else 0xFFD4ECE7)
    val wallBottom @Composable get() = Color(if (isSystemInDarkTheme()) 0xFF16201E else 0xFFEFE6D0)
    val paw @Composable get() = if (isSystemInDarkTheme()) Color.White.copy(alpha = 0.04f) else tealDark.copy(alpha = 0.07f)
    /*Surface colour for floating elements.*/
    val float @Composable get() = if (isSystemInDarkTheme()) Color(0xFF1E2725) else Color.White
}
