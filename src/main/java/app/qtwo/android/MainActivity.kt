/*
 * Hosts the Compose app with an update banner layered on top of it. A resume counter is fed to the
 * banner, and the notification permission is requested once at creation. The chat repository comes
 * from the application object rather than being built here.
 */
package app.qtwo.android

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.qtwo.ui.App

class MainActivity : ComponentActivity() {
    // Bumped on every resume and handed to the update banner, so it checks
    // again each time the activity comes back.
    private var resumes by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The cast assumes QtwoApp is the manifest's application class. Its onCreate has already
        // assigned repo before any activity is created.
        val repo = (application as QtwoApp).repo
        setContent {
            Box(Modifier.fillMaxSize()) {
                App(repo)
                // The banner is declared after App inside the same Box, so it draws above the
                // screen content, pinned to the top centre.
                Box(Modifier.align(Alignment.TopCenter)) { UpdateBanner(this@MainActivity, resumes) }
            }
        }
        askForNotifications()
    }

    override fun onResume() {
        super.onResume()
        // Changing this Compose state recomposes UpdateBanner with the new count.
        resumes++
    }

    // When push is configured, ask for the runtime notification grant on
    // Android 13 and later; the answer itself is not acted on here.
    private val notificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * Called only from onCreate. It returns early below API 33, where notifications need no
     * runtime grant, and when the grant is already held.
     */
    private fun askForNotifications() {
        if (!Push.configured || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (checkSelfPermission(POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        // The launcher was registered as a field initializer, during construction. Registration
        // must happen before the activity starts, so launching it from onCreate is allowed.
        notificationPermission.launch(POST_NOTIFICATIONS)
    }
}
