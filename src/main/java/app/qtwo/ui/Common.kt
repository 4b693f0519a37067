/*
 * Small shared Compose pieces for QueueTwo screens: the pug avatar, the wordmark, a
 * verified-domain badge, an address row, a connection-status chip, a section heading, and a mapper
 * from exceptions to user-facing text. AddressLine places VerifiedBadge after the address, and
 * ConnectionChip turns a ConnState into a colored dot and a label. The composables hold no state
 * of their own and read text colors from the current MaterialTheme, so they follow light and dark
 * schemes.
 */
package app.qtwo.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.qtwo.protocol.ConnState
import app.qtwo.protocol.NetError
import app.qtwo.protocol.NetworkException
import app.qtwo.protocol.ProtocolException
import app.qtwo.shared.resources.Res
import app.qtwo.shared.resources.qtwo_pug
import org.jetbrains.compose.resources.painterResource

/**
 * The brand teals under the lower-case names the screens use. They live here rather than in
 * Theme.kt because a top-level `teal` there would compile to the same getter as `Teal`.
 */
val teal = Teal
val tealDark = TealDark

/** Pug avatar, with corners rounded to a quarter of its size. */
@Composable
fun PugAvatar(size: Dp, modifier: Modifier = Modifier) {
    // Corners scale with the avatar, so a 48.dp avatar gets 12.dp corners.
    val shape = RoundedCornerShape(size / 4)
    Image(
        painter = painterResource(Res.drawable.qtwo_pug),
        contentDescription = "QueueTwo pug",
        modifier = modifier
            .size(size)
            .clip(shape),
    )
}

/** The QueueTwo wordmark in the background's ink color. */
@Composable
fun Wordmark(fontSize: Int = 40) {
    // The negative letter spacing pulls the bold glyphs slightly closer together.
    Text(
        text = "QueueTwo",
        color = MaterialTheme.colorScheme.onBackground,
        fontSize = fontSize.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = (-1).sp,
    )
}

/** Teal check for a verified address; unless small, followed by a "verified domain" label. */
@Composable
fun VerifiedBadge(addr: String, small: Boolean = true) {
    // The check icon is decorative; the row's semantics carry the meaning.
    val domain = addr.substringAfterLast('@')
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.semantics { contentDescription = "domain $domain verified" },
    ) {
        Icon(
            QtwoIcons.checkCircle,
            contentDescription = null,
            tint = teal,
            modifier = Modifier.size(if (small) 13.dp else 16.dp),
        )
        // The compact form shows only the 13.dp icon; the full form shows a 16.dp icon plus the
        // label.
        if (!small) {
            Spacer(Modifier.width(4.dp))
            Text("verified domain", color = teal, fontSize = 12.sp)
        }
    }
}

/** An email address with a trailing verified badge. */
@Composable
fun AddressLine(addr: String, bold: Boolean = false, fontSize: Int = 13) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // With weight and fill = false, the text takes only the width it needs but shrinks and
        // ellipsizes on one line when space runs short, so the badge after it stays visible.
        Text(
            addr,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
            fontSize = fontSize.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.weight(1f, fill = false),
        )
        // The badge is always the small, icon-only variant here.
        VerifiedBadge(addr)
    }
}

/** Small colored dot + label for the connection state. */
@Composable
fun ConnectionChip(state: ConnState) {
    // This when is an expression with no else branch, so it must cover every ConnState case, and a
    // new state fails to compile until it gets a label and color here.
    val (label, color) = when (state) {
        is ConnState.Online -> "online" to teal
        is ConnState.Connecting -> "connecting…" to Color(0xFFB0892A)
        is ConnState.Waiting -> "offline, retry in ${state.retryInMs / 1000}s" to Color(0xFFC0503A)
        is ConnState.AuthFailed -> "sign-in rejected" to Color(0xFFC0503A)
        ConnState.Idle -> "idle" to Color.Gray
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Clipping comes before the background, so the color fills only the 8.dp circle.
        Box(
            Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(color)
        )
        Spacer(Modifier.width(6.dp))
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }
}

/** One line of error text in the theme's error colour, as shown under forms and in dialogs. */
@Composable
fun ErrorText(text: String) {
    Text(text, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
}

/** Uppercase muted heading. */
@Composable
fun SectionLabel(text: String) {
    // Kotlin's uppercase() ignores the device locale, so the heading casing is the same in every
    // language setting.
    Text(
        text.uppercase(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
        letterSpacing = 1.sp,
        modifier = Modifier.padding(vertical = 4.dp),
    )
}

/**
 * Map a throwable to a short, human-readable message. Typed protocol and
 * network exceptions get tailored text; anything else falls back to its
 * message, then its class name.
 */
fun friendlyError(e: Throwable): String = when (e) {
    is ProtocolException -> e.text.replaceFirstChar { it.uppercase() }
    is IllegalArgumentException -> e.message ?: "Invalid input"
    is NetworkException -> when (e.kind) {
        // Only these three network kinds get tailored text; any other kind shows the exception
        // message, or "Network error" when there is none.
        NetError.UnknownHost -> "Can't find the server (${e.message}). Check your connection or the server in Settings."
        NetError.Timeout -> "The server did not answer in time (${e.message})."
        NetError.Tls -> "Secure connection failed: ${e.message}"
        else -> e.message ?: "Network error"
    }
    else -> e.message ?: e::class.simpleName ?: "Error"
}
