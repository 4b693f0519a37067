/*
 * Job tests for the background connection, through the app and its Home screen's ConnectionChip:
 * reconnecting by itself after the server drops, stopping for good on a rejected token (401), and
 * following the app to the background and back.
 */
package app.qtwo.state

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.Lifecycle
import app.qtwo.AppHarness
import app.qtwo.protocol.ConnState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

class ConnectionTest : AppHarness() {
    private fun chip(label: String) = compose.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty()

    @Test fun reconnectsByItselfAfterTheServerDrops() {
        signIn("ann@chat.example")
        waitFor { chip("online") }
        val port = server.port
        server.stop()
        waitFor { repo.conn.value is ConnState.Waiting && compose.onAllNodesWithText("offline, retry in", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The same server, with its accounts and tokens, back on the same port.
        server.start(port)
        waitFor(20_000) { repo.conn.value is ConnState.Online && chip("online") }
    }

    @Test fun rejectedTokenEndsInAuthFailedWithoutRetrying() {
        signIn("ann@chat.example")
        val states = CopyOnWriteArrayList<ConnState>()
        val watch = CoroutineScope(Dispatchers.Default).launch { repo.conn.collect { states += it } }
        // The account is deleted from another device: the session drops and its token is gone.
        runBlocking { peer("ann@chat.example").deleteAccount("ann@chat.example") }
        waitFor { chip("sign-in rejected") }
        // Longer than the first back-off: a retry would show as a state after AuthFailed.
        Thread.sleep(2_500)
        watch.cancel()
        assertEquals(listOf(ConnState.AuthFailed::class), states.dropWhile { it !is ConnState.AuthFailed }.map { it::class })
    }

    @Test fun backgroundStopsAndForegroundResumesTheSession() {
        signIn("ann@chat.example")
        runBlocking { repo.join("#team") }
        val bob = peer("bob@chat.example")
        fun annOnline() = runBlocking { bob.who("#team") }.single().online
        // The process lifecycle reports the app stopped 700 ms after its last activity stops.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor { repo.conn.value == ConnState.Idle && !annOnline() }
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor { repo.conn.value is ConnState.Online && annOnline() }
    }
}
