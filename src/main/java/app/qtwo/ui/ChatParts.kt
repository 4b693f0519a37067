/*
 * Builds the Compose pieces of a chat row: hash-colored circular avatars, day separator pills,
 * message bodies drawn from parsed markdown, delivery ticks, and a time-plus-ticks meta row.
 * MessageText caches the block list from parseMarkdown for each text. It passes each text block's
 * spans through annotate to get styled, linkable text, and puts each code block in a horizontally
 * scrolling monospace box. AvatarSlot and BubbleMeta wrap InitialAvatar and Ticks, so callers can
 * pass a missing avatar or tick state.
 */
package app.qtwo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Stable per-address color from a small palette (teal first). */
private val AvatarColors = listOf(
    teal, tealDark,
    Color(0xFFB0892A), Color(0xFFC0503A), Color(0xFF4A6572),
    Color(0xFF6D5B97), Color(0xFF2E7D5B),
)

/**
 * Hashes the lowercased address with h * 31 + char code, letting overflow wrap, so the color
 * ignores letter case. It then masks the sign bit so the modulo is never negative. For "ab": 97 *
 * 31 + 98 = 3105, and 3105 % 7 = 4, which picks the fifth palette entry. An empty address gives h
 * = 0 and so the first entry, teal.
 */
fun avatarColor(addr: String): Color {
    var h = 0
    for (c in addr.lowercase()) h = h * 31 + c.code
    return AvatarColors[(h and 0x7fffffff) % AvatarColors.size]
}

/** Circular avatar: initials on a per-address color, or the room icon for "#" rooms. */
@Composable
fun InitialAvatar(addr: String, size: Dp, modifier: Modifier = Modifier, icon: String? = null) {
    // Rooms are recognized only by a leading "#" and take the theme's container color instead of
    // the hashed one.
    val isRoom = addr.startsWith("#")
    val bg = if (isRoom) MaterialTheme.colorScheme.primaryContainer else avatarColor(addr)
    Box(
        modifier.size(size).clip(CircleShape).background(bg),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is used only for rooms; an icon passed with a non-room address is ignored. The
        // glyph is sized at half the avatar's dp value in sp, so a 40.dp avatar gets 20.sp.
        if (isRoom && icon != null) {
            Text(icon, fontSize = (size.value * 0.5f).sp, maxLines = 1)
        } else {
            // Initials are sized at 0.4 of the avatar, so 40.dp gives 16.sp. A room without an
            // icon shows primary-colored initials on the container color.
            val text = initials(addr)
            val onBg = if (isRoom) MaterialTheme.colorScheme.primary else Color.White
            Text(text, color = onBg, fontSize = (size.value * 0.4f).sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}

/** Centered day label on a dark translucent pill. */
@Composable
fun DaySeparator(label: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Text(
            label,
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(Color.Black.copy(alpha = 0.28f))
                .padding(horizontal = 12.dp, vertical = 4.dp),
            color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Render message text: code blocks get a scrollable monospace box,
 * everything else goes through the inline span styler (bold/italic/code/urls).
 */
@Composable
fun MessageText(text: String, color: Color, linkColor: Color, codeBackground: Color) {
    // Keyed on text, so parsing reruns only when the message text changes, not on every
    // recomposition.
    val blocks = remember(text) { parseMarkdown(text) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // When parsing yields no blocks, the loop below draws nothing, so this branch is the only
        // output.
        if (blocks.isEmpty()) {
            // nothing parsed: show the raw text
            Text(text, color = color, fontSize = 16.sp, lineHeight = 22.sp)
        }
        for (b in blocks) when (b) {
            is MdBlock.Text -> {
                // The cache is keyed on the block and both colors, so a theme color change
                // rebuilds the styled string.
                val annotated = remember(b, linkColor, codeBackground) { annotate(b.spans, linkColor, codeBackground) }
                Text(annotated, color = color, fontSize = 16.sp, lineHeight = 22.sp)
            }
            is MdBlock.Code -> {
                // Scroll is applied before padding, so the padding scrolls along with the code.
                // Because softWrap is off, long lines stay whole and scroll sideways.
                Box(
                    Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(codeBackground)
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(b.code, color = color, fontSize = 13.sp,
                        fontFamily = FontFamily.Monospace, lineHeight = 18.sp, softWrap = false)
                }
            }
        }
    }
}

/**
 * Appends spans in order, each with its own style. Null weight, style or family fields, and
 * Color.Unspecified as background, leave the base Text settings in effect.
 */
private fun annotate(
    spans: List<MdSpan>, linkColor: Color, codeBg: Color,
): AnnotatedString = buildAnnotatedString {
    for (s in spans) {
        val style = SpanStyle(
            fontWeight = if (s.bold) FontWeight.Bold else null,
            fontStyle = if (s.italic) FontStyle.Italic else null,
            fontFamily = if (s.code) FontFamily.Monospace else null,
            background = if (s.code) codeBg else Color.Unspecified,
        )
        val url = s.url
        // A span with a URL is wrapped in a link annotation whose style adds linkColor and an
        // underline over the span's own style.
        if (url != null) {
            val link = LinkAnnotation.Url(
                url,
                TextLinkStyles(
                    style = SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline),
                ),
            )
            withLink(link) { withStyle(style) { append(s.text) } }
        } else {
            withStyle(style) { append(s.text) }
        }
    }
}

/** Delivery ticks: single tick, double tick (state 1), double tick in [readColor] (state 2). */
@Composable
fun Ticks(state: Int, color: Color, readColor: Color, modifier: Modifier = Modifier) {
    // Value 1 gives a double tick in color and 2 gives a double tick in readColor. Any other
    // value, including 0 or negatives, gives a single tick.
    val (mark, tint) = when (state) {
        1 -> "✓✓" to color
        2 -> "✓✓" to readColor
        else -> "✓" to color
    }
    // Negative letter spacing pulls the two tick glyphs together into one mark.
    Text(
        mark, modifier = modifier, color = tint,
        fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = (-2).sp,
    )
}

/**
 * Avatar slot of the given size: draws the avatar if [addr] is non-null,
 * otherwise an empty box of the same size.
 */
@Composable
fun AvatarSlot(addr: String?, size: Dp) {
    // The empty box takes the same size as an avatar, so rows with and without an avatar stay
    // aligned.
    if (addr != null) InitialAvatar(addr, size) else Box(Modifier.size(size))
}

/**
 * Shows the time followed by ticks, both in color. A null ticks value shows only the time, and
 * readColor reaches only Ticks.
 */
@Composable
fun BubbleMeta(
    time: String, ticks: Int?, color: Color, readColor: Color, modifier: Modifier = Modifier,
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(time, color = color, fontSize = 11.sp)
        if (ticks != null) Ticks(ticks, color, readColor)
    }
}
