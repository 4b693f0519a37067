/*
 * Home through the real screens: a peer's message makes an unread conversation row that opens the
 * chat, knocks show as requests to accept or decline, New chat opens an address or joins a room,
 * and a room the server will not create for this domain opens UseDomain.
 */
package app.qtwo.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.qtwo.AppHarness
import app.qtwo.protocol.Q2Client
import app.qtwo.protocol.ServerLine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList

const val ANN = "ann@chat.example"
const val BOB = "bob@chat.example"

/** Waits until a node matching [m] is on screen. */
fun AppHarness.seen(m: SemanticsMatcher) = waitFor { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

/** Types [text] into New chat and presses Open. */
fun AppHarness.newChat(text: String) {
    compose.onNodeWithTag("new-chat").performClick()
    compose.onNodeWithTag("new-chat-addr").performTextInput(text)
    compose.onNodeWithTag("new-chat-open").performClick()
}

/** [addr] as another person already connected to [me]: [addr] knocks and [me]'s other device accepts. */
fun AppHarness.contact(me: String, addr: String, events: MutableList<ServerLine> = CopyOnWriteArrayList()): Q2Client {
    val other = peer(me)
    return peer(addr, events).also { runBlocking { it.knock(me); other.accept(addr) } }
}

class HomeTest : AppHarness() {
    @Test fun peerMessageAddsUnreadRowThatOpensTheChat() {
        signIn(ANN)
        val bob = contact(ANN, BOB)
        runBlocking { bob.msg(ANN, "lunch?") }
        seen(hasTestTag("conversation-row") and hasText("lunch?"))
        compose.onNodeWithTag("conversation-row").assert(hasText("1")).performClick()
        seen(hasTestTag("bubble") and hasText("lunch?"))
        assertEquals(BOB, repo.openConversation)
    }

    @Test fun knockIsARequestToAcceptOrDecline() {
        signIn(ANN)
        val events = CopyOnWriteArrayList<ServerLine>()
        val bob = peer(BOB, events)
        runBlocking { bob.knock(ANN, "it's bob") }
        seen(hasTestTag("knock-row"))
        compose.onNodeWithTag("knock-accept").performClick()
        waitFor { events.any { it is ServerLine.Accepted } }
        seen(hasTestTag("conversation-row") and hasText(BOB))
        runBlocking { bob.msg(ANN, "thanks") } // connected now, so no 403
        val eve = peer("eve@chat.example")
        runBlocking { eve.knock(ANN) }
        seen(hasTestTag("knock-row"))
        compose.onNodeWithTag("knock-decline").performClick()
        waitFor { compose.onAllNodes(hasTestTag("knock-row")).fetchSemanticsNodes().isEmpty() }
        assertTrue(runBlocking { peer(ANN).knocks() }.isEmpty())
    }

    @Test fun newChatOpensAnAddress() {
        signIn(ANN)
        newChat(BOB)
        seen(hasText("Say hi", substring = true))
        assertEquals(BOB, repo.openConversation)
    }

    @Test fun newChatJoinsARoom() {
        signIn(ANN)
        newChat("#lounge")
        waitFor { repo.openConversation == "#lounge" }
        assertEquals(listOf(ANN), runBlocking { peer(BOB).who("#lounge") }.map { it.addr })
    }

    @Test fun roomRefusedForTheDomainOpensUseDomain() {
        signIn("ann@acme.test")
        newChat("#lounge")
        seen(hasTestTag("use-domain"))
        seen(hasText("you@chat.example", substring = true))
    }
}
