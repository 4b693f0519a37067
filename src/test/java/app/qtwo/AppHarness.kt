/*
 * Test harness: the real QtwoApp and MainActivity under Robolectric (RobolectricHost), pointed at
 * a fresh stub chat server on 127.0.0.1, plus a second plain client that plays another person.
 */
package app.qtwo

import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import app.qtwo.android.MainActivity
import app.qtwo.android.QtwoApp
import app.qtwo.protocol.ConnState
import app.qtwo.protocol.Endpoint
import app.qtwo.protocol.Q2Client
import app.qtwo.protocol.ServerLine
import app.qtwo.state.ChatRepository
import app.qtwo.state.ServerSettings
import app.qtwo.stubs.RobolectricHost
import app.qtwo.stubs.StubChatServer
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricHost::class)
abstract class AppHarness {
    /** Where the screens' effects run; a test may give a StandardTestDispatcher, which resumes them on the main thread. */
    open val effectContext: CoroutineContext get() = EmptyCoroutineContext
    @get:Rule val compose = createAndroidComposeRule<MainActivity>(effectContext)
    val dir: File = Files.createTempDirectory("qtwo").toFile()
    val zone = File(dir, "zone.txt")
    val mailbox = File(dir, "mailbox.txt")
    val server = StubChatServer(zone, mailbox)
    val repo: ChatRepository get() = ApplicationProvider.getApplicationContext<QtwoApp>().repo
    private val peers = mutableListOf<Q2Client>()

    @Before fun pointAppAtStub() {
        // The test's unconfined dispatcher resumes a screen's coroutine on the network thread (the
        // app's main dispatcher never does), so a screen opened or left after a server reply
        // navigates from there: the lifecycle's main-thread check is told it is on main, for the
        // whole run, since such a coroutine may end after its test. (A StandardTestDispatcher would
        // resume on the main thread, but it hangs performScrollTo in a dialog and, now and then,
        // waitForIdle.)
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            val main = DefaultTaskExecutor()
            override fun executeOnDiskIO(r: Runnable) = main.executeOnDiskIO(r)
            override fun postToMainThread(r: Runnable) = main.postToMainThread(r)
            override fun isMainThread() = true
        })
        server.start()
        repo.saveServer(ServerSettings("127.0.0.1", server.port, tls = false))
    }

    @After fun stopAll() {
        repo.signOut()
        peers.forEach { it.close() }
        server.stop()
        dir.deleteRecursively()
    }

    /** Waits, letting the UI and the app's background work run, until [cond] holds. */
    fun waitFor(ms: Long = 10_000, cond: () -> Boolean) = compose.waitUntil(ms, cond)

    /** Signs [addr] in through the repository (as Login does) and waits until the session is online. */
    fun signIn(addr: String) {
        val token = server.addAccount(addr)
        runBlocking { repo.signIn(addr, token) }
        waitFor { repo.conn.value is ConnState.Online }
        compose.waitForIdle()
    }

    /** Another person's client, signed in as [addr]; its event lines collect in [events]. */
    fun peer(addr: String, events: MutableList<ServerLine> = CopyOnWriteArrayList()): Q2Client = runBlocking {
        Q2Client.connect(Endpoint("127.0.0.1", server.port, tls = false, websocket = false), onEvent = { events.add(it) })
            .also { it.hello(addr, server.addAccount(addr)); peers.add(it) }
    }
}
