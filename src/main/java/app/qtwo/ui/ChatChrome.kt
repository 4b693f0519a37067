package app.qtwo.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// === Chat-screen chrome ========================================
//
// The chat backdrop and the floating overlay controls drawn on
// top of it.

/** Chat backdrop: the wallpaper gradient with a tiled paw-print
 *  pattern drawn over it. Each print is a pad centred on the row
 *  line with four toes arcing above it; rows sit 0.8 of the 92dp
 *  step apart and alternate between two horizontal offsets. */
@Composable
fun ChatWallpaper(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    val top = ChatColors.wallTop
    val bottom = ChatColors.wallBottom
    val paw = ChatColors.paw
    Box(
        modifier = modifier.background(
            Brush.verticalGradient(listOf(top, bottom))
        ),
        contentAlignment = Alignment.TopStart,
        content = {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val step = 92.dp.toPx()   // tile period
                val r = 7.dp.toPx()
                var row = 0
                var y = step / 2f
                while (y < size.height + step) {
                    var x = if (row % 2 == 0) step / 3f else step * 5f / 6f
                    while (x < size.width + step) {
                        // Pad, then four toes arcing up-left → up →
                        // up-right.
                        drawCircle(paw, r, Offset(x, y))
                        drawCircle(paw, r * 0.45f, Offset(x - r * 1.25f, y - r * 1.2f))
                        drawCircle(paw, r * 0.45f, Offset(x - r * 0.42f, y - r * 1.75f))
                        drawCircle(paw, r * 0.45f, Offset(x + r * 0.42f, y - r * 1.75f))
                        drawCircle(paw, r * 0.45f, Offset(x + r * 1.25f, y - r * 1.2f))
                        x += step
                    }
                    y += step * 0.8f
                    row += 1
                }
            }
            content()
        }
    )
}

/** Circular floating button with a centred 22dp icon. */
@Composable
fun FloatingCircle(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 48.dp
) {
    Surface(
        onClick = onClick,
        modifier = modifier.size(size),
        shape = CircleShape,
        color = ChatColors.float,
        contentColor = MaterialTheme.colorScheme.onSurface,
        shadowElevation = 2.dp
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = icon,
                contentDescription = description,
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.onSurface
            )
        }
    }
}

/** Capsule container for floating controls; the row is clickable
 *  when onClick is given. */
@Composable
fun FloatingPill(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = ChatColors.float,
        contentColor = MaterialTheme.colorScheme.onSurface,
        shadowElevation = 2.dp
    ) {
        val clickable = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
        Row(
            modifier = clickable.padding(horizontal = 6.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            content = content
        )
    }
}

/** Menu row: icon + label, tinted with the error colour when
 *  danger is set. */
@Composable
fun MenuRow(icon: ImageVector, text: String, danger: Boolean = false) {
    val tint = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
        Box(Modifier.size(14.dp))
        Text(text, color = tint, fontSize = 16.sp)
    }
}

/** Small numeric badge; counts above 99 show as "99+". */
@Composable
fun CountBadge(n: Int) {
    val badgeModifier = Modifier
        .clip(CircleShape)
        .background(color = teal)
        .padding(horizontal = 6.dp, vertical = 1.dp)
    Box(modifier = badgeModifier, contentAlignment = Alignment.TopStart) {
        val s = if (n > 99) "99+" else n.toString()
        Text(text = s, color = Color.White, fontSize = 11.sp)
    }
}
