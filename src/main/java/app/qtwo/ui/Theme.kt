/*
 * Builds light and dark Material 3 color schemes from a few brand colors and wraps content in a
 * theme that picks one from the system dark-mode setting. The two schemes are private, so
 * QtwoTheme is the only way to reach them. Composables placed inside it read these values through
 * MaterialTheme.colorScheme and LocalContentColor. Any scheme role not set here keeps the default
 * that lightColorScheme or darkColorScheme supplies.
 */
package app.qtwo.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

// Brand colors.
val Teal = Color(0xFF239F94)
val TealDark = Color(0xFF1A7A71)
val Ink = Color(0xFF1C1C1C)
val Cream = Color(0xFFEEDFC0)

/**
 * The light scheme uses Teal as primary and Ink for secondary and most on-colors, while error and
 * outlineVariant keep the library defaults.
 */
private val Light = lightColorScheme(
    primary = Teal,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD7F1EE),
    onPrimaryContainer = Color(0xFF00201D),
    secondary = Ink,
    onSecondary = Color.White,
    background = Color.White,
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
    surfaceVariant = Color(0xFFF2F4F4),
    onSurfaceVariant = Color(0xFF5B6463),
    outline = Color(0xFFD5DBDA),
    surfaceContainer = Color(0xFFF4F7F7),
    surfaceContainerHigh = Color(0xFFF1F5F4),
    surfaceContainerHighest = Color(0xFFEBF0EF),
    surfaceContainerLow = Color(0xFFF8FAFA),
    surfaceContainerLowest = Color.White,
)

/**
 * The dark scheme uses a lighter teal for both primary and surfaceTint, with TealDark only as
 * primaryContainer, and its surfaceContainer roles grow lighter from Lowest to Highest.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFF4CC3B6),
    onPrimary = Color(0xFF00201D),
    primaryContainer = TealDark,
    onPrimaryContainer = Color.White,
    secondary = Color(0xFFE6ECEB),
    onSecondary = Color(0xFF111414),
    background = Color(0xFF111414),
    onBackground = Color(0xFFE6ECEB),
    surface = Color(0xFF111414),
    onSurface = Color(0xFFE6ECEB),
    surfaceVariant = Color(0xFF1E2423),
    onSurfaceVariant = Color(0xFFA9B4B2),
    surfaceTint = Color(0xFF4CC3B6),
    error = Color(0xFFFF8A80),
    onError = Color(0xFF3B0907),
    outline = Color(0xFF3A4443),
    outlineVariant = Color(0xFF2A3231),
    surfaceContainer = Color(0xFF1A2020),
    surfaceContainerHigh = Color(0xFF212827),
    surfaceContainerHighest = Color(0xFF283030),
    surfaceContainerLow = Color(0xFF161B1A),
    surfaceContainerLowest = Color(0xFF0C0F0F),
)

@Composable
fun QtwoTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so a change of system mode switches the
    // scheme. The inner provider runs inside MaterialTheme, so colorScheme there already refers to
    // the chosen scheme.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) Dark else Light,
        content = {
            // Icons/text defaulting to LocalContentColor use the scheme's onBackground.
            CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground, content = content)
        },
    )
}
