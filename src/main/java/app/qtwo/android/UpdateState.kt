/*
 * Holds the update banner's state in Compose state, so the banner recomposes when it changes: the
 * build on offer, the build the user put off, the last install error and the download progress.
 * refresh asks the feed for the latest build and offers it only when it is newer than this one.
 */
package app.qtwo.android

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UpdateState {
    /** A build newer than this one, or null when there is none (or the feed was never read). */
    var available by mutableStateOf<AppBuild?>(null)
        private set

    /** The build number the user answered "Later" to. */
    var dismissed by mutableStateOf<Int?>(null)

    var error by mutableStateOf<String?>(null)

    /** Download fraction 0..1 while an install runs; null when idle. */
    var progress by mutableStateOf<Float?>(null)

    /** A feed that can't be read is only logged: the banner keeps what it had. */
    suspend fun refresh(updater: Updater) {
        try {
            val latest = withContext(Dispatchers.IO) { updater.latest() }
            available = latest.takeIf { it.build > appConfig().buildNumber.toInt() }
        } catch (e: Exception) {
            Log.w("QtwoUpdater", "update check failed: ${e.message}")
        }
    }

    /** Ends an install with an error; clearing progress brings back the Retry button. */
    fun failed(message: String) {
        error = message
        progress = null
    }
}
