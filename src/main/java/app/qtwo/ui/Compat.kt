package app.qtwo.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.StateFlow

/**
 * Alias so call sites can use `collectAsStateCompat()` while
 * relying on lifecycle-aware collection.
 */
@Composable
fun <T> StateFlow<T>.collectAsStateCompat(): State<T> =
    this.collectAsStateWithLifecycle()

/** Alias so call sites can write `e.friendlyError()` for [friendlyError]. */
fun Throwable.friendlyError(): String = friendlyError(this)
