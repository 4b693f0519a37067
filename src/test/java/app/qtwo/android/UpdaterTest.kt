/*
 * Installing an update from the feed: a download whose SHA-256 or size differs from what the feed
 * announced throws and leaves no installer session; the matching one is committed.
 */
package app.qtwo.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.qtwo.stubs.RobolectricHost
import app.qtwo.stubs.StubUpdateFeed
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Runs under RobolectricHost, so the package installer and its sessions are Robolectric's
 * in-memory ones and begin empty.
 */
@RunWith(RobolectricHost::class)
class UpdaterTest {
    @Test fun onlyAMatchingDownloadIsInstalled() {
        // The bytes only have to stay fixed, since the feed announces this file's size and SHA-256
        // and the download is checked against both.
        val apk = File.createTempFile("qtwo", ".apk").apply { writeBytes(ByteArray(150_000) { (it * 7).toByte() }) }
        val feed = StubUpdateFeed(apk, 102, "0.1.3").start()
        try {
            val context = ApplicationProvider.getApplicationContext<Context>()
            context.getSharedPreferences("qtwo_settings", Context.MODE_PRIVATE).edit().putString("update_feed", feed.feedUrl).commit()
            val updater = Updater(context)
            val build = updater.latest()
            val installer = context.packageManager.packageInstaller
            // Each copy changes exactly one of the two announced values, so each check is tested
            // on its own.
            for (bad in listOf(build.copy(sha256 = "0".repeat(64)), build.copy(size = build.size + 1))) {
                assertThrows(IllegalStateException::class.java) { updater.install(bad) {} }
                // A refused download must not leave a half-written session: the count is still
                // zero after each bad build.
                assertEquals(0, installer.allSessions.size)
            }
            var done = 0f
            // The callback gets download progress as a fraction; only its last value is kept here.
            updater.install(build) { done = it }
            assertEquals(1f, done)
            // Exactly one session: the matching build is committed once, and the two refusals
            // added none.
            assertEquals(1, installer.allSessions.size)
        } finally {
            feed.stop()
            apk.delete()
        }
    }
}
