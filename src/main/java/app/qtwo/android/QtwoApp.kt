/*
 * Builds the single ChatRepository when the process starts. It then reports app-wide foreground
 * and background transitions to the repository and starts push. appConfig supplies fixed build
 * values to the repository.
 */
package app.qtwo.android

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import app.qtwo.state.AndroidSettingsStore
import app.qtwo.state.AppConfig
import app.qtwo.state.ChatRepository
import app.qtwo.state.SecureStore

class QtwoApp : Application() {
    /**
     * Assigned in onCreate, which runs before any activity, receiver or service of the app reads
     * it.
     */
    lateinit var repo: ChatRepository

    override fun onCreate() {
        super.onCreate()
        // This must come before Push.start, which reaches the repository through this object.
        repo = ChatRepository(
            SecureStore(this),
            AndroidSettingsStore(this),
            appConfig(),
        )
        // ProcessLifecycleOwner follows the whole app rather than one screen:
        // ON_START when the app comes to the foreground, ON_STOP when it leaves.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) { repo.onForeground() }
            override fun onStop(owner: LifecycleOwner) { repo.onBackground() }
        })
        // Does nothing unless push is configured.
        Push.start(this)
    }
}

fun appConfig(): AppConfig = AppConfig("0.1.2", "101", true)
