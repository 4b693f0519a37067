/*
 * The start, not a test: runs the real QtwoApp and MainActivity under Robolectric against the
 * stand-ins on this machine and writes a screenshot of the app's window. It asserts nothing; the
 * README's start command runs it, and the default test run leaves it out (surefire only picks
 * *Test classes). With -Dqtwo.account=<addr> it signs that account in first, so Home shows.
 */
package app.qtwo.start

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.qtwo.android.MainActivity
import app.qtwo.android.QtwoApp
import app.qtwo.protocol.ConnState
import app.qtwo.state.ServerSettings
import app.qtwo.stubs.RobolectricHost
import app.qtwo.stubs.StubChatServer
import app.qtwo.stubs.StubUpdateFeed
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricHost::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val dir = File("target/start").absoluteFile.apply { mkdirs() }
        val server = StubChatServer(File(dir, "zone.txt"), File(dir, "mailbox.txt")).start()
        val build = File(dir, "qtwo-102.apk").apply { writeText("test build 102\n") }
        val feed = StubUpdateFeed(build, 102, "0.1.3", "A newer test build").start()
        val app = ApplicationProvider.getApplicationContext<QtwoApp>()
        // What Developer options' Save does, and the updater's feed setting.
        app.repo.saveServer(ServerSettings("127.0.0.1", server.port, tls = false))
        app.getSharedPreferences("qtwo_settings", Context.MODE_PRIVATE).edit().putString("update_feed", feed.feedUrl).commit()
        System.getProperty("qtwo.account")?.takeIf { it.isNotBlank() }?.let { addr ->
            runBlocking { app.repo.signIn(addr, server.addAccount(addr)) }
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // Let the app connect (when signed in) and the first screen settle.
            val until = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idle()
                if (app.repo.account.value == null || app.repo.conn.value is ConnState.Online) break
                Thread.sleep(50)
            }
            repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
            val shot = File(dir, "screenshot.png")
            scenario.onActivity { activity ->
                val v = activity.window.decorView
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                shot.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot of the app: $shot (connection: ${app.repo.conn.value})")
        }
        feed.stop()
        server.stop()
    }
}
