/*
 * Animates the list to the given index, clamped so that -1 for an empty list becomes 0.
 */
package app.qtwo.ui

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollToLastItem(listState: LazyListState, lastIndex: Int) {
    listState.animateScrollToItem(lastIndex.coerceAtLeast(0))
}
