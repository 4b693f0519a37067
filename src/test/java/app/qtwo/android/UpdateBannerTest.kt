/*
 * Job 14: with the update feed pointed at a newer build, the banner offers it after a resume,
 * Install downloads and commits it to the installer, and an installer failure that reaches
 * InstallReceiver shows its message and Retry. (Robolectric's installer sends its status intent
 * without a status, so the failure is sent to the receiver by the test.)
 */
package app.qtwo.android

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import app.qtwo.AppHarness
import app.qtwo.stubs.StubUpdateFeed
import java.io.File
import org.junit.After
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateBannerTest : AppHarness() {
    private val app get() = ApplicationProvider.getApplicationContext<QtwoApp>()
    private val apk = File(dir, "qtwo-102.apk").apply { writeBytes(ByteArray(150_000) { it.toByte() }) }
    private val feed = StubUpdateFeed(apk, 102, "0.1.3", "Faster sync").start()

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @After fun hideBanner() {
        feed.stop()
        // UpdateState outlives the test: keep its offer from covering the next test's screens.
        UpdateState.dismissed = UpdateState.available?.build
        UpdateState.error = null
        UpdateState.progress = null
    }

    @Test fun bannerInstallsNewerBuildAndShowsFailureWithRetry() {
        app.getSharedPreferences("qtwo_settings", Context.MODE_PRIVATE).edit().putString("update_feed", feed.feedUrl).commit()
        // The banner checks the feed again on every resume.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor { shown("New test build 102 is ready") && shown("Faster sync") }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("Install").performClick()
        // Committed: the installer session carries InstallReceiver's status intent.
        waitFor { shadowOf(app).broadcastIntents.any { it.component?.className == InstallReceiver::class.java.name } }
        app.sendBroadcast(
            Intent(app, InstallReceiver::class.java)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Not enough storage"),
        )
        waitFor { shown("Not enough storage") && shown("Retry") }
    }
}
