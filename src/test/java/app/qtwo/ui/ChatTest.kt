/*
 * A direct chat through the real screens: history with its day and markdown on open, ticks from
 * receipts, sending to a contact, the knock card for a stranger, and a bubble's copy, report and
 * block.
 */
package app.qtwo.ui

import android.content.ClipboardManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import app.qtwo.AppHarness
import app.qtwo.protocol.Endpoint
import app.qtwo.protocol.Q2Client
import app.qtwo.protocol.ServerLine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Each test signs the app in against the harness server and uses peer clients as the other people
 * in the chat.
 */
class ChatTest : AppHarness() {
    /** Types [text] into the composer and presses send. */
    private fun send(text: String) {
        // Replacing the field's whole text makes the composer hold exactly [text], whatever it
        // held before.
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNodeWithTag("send").performClick()
    }

    @Test fun historyShowsOnOpenWithDayAndMarkdown() {
        val bob = contact(ANN, BOB)
        // Bob's message is sent before sign-in, so it must come back as stored history rather than
        // as a live event.
        runBlocking { bob.msg(ANN, "see **this**") } // before the app is signed in
        signIn(ANN)
        newChat(BOB)
        // The bubble shows "see this" without the asterisks, so the bold markers were parsed as
        // markup.
        seen(hasTestTag("bubble") and hasText("see this"))
        compose.onNodeWithText("Today").assertExists()
    }

    @Test fun deliveryReceiptAddsTheSecondTick() {
        // Bob connects send-only, so he has no live connection until he comes online below.
        val other = peer(ANN)
        val bob = runBlocking {
            // Bob connects to the local server in plaintext, says hello as send-only, and knocks
            // on Ann, and Ann's other device accepts, so the two are contacts before the app signs
            // in.
            Q2Client.connect(Endpoint("127.0.0.1", server.port, tls = false, websocket = false))
                .also { it.hello(BOB, server.addAccount(BOB), sendOnly = true); it.knock(ANN); other.accept(BOB) }
        }
        signIn(ANN)
        newChat(BOB)
        send("ping")
        waitFor { repo.messages.value[BOB].orEmpty().any { it.text == "ping" } }
        // Bob has no live connection yet, so no "ping" bubble may carry the double tick.
        compose.onAllNodes(hasTestTag("bubble") and hasText("ping") and hasText("✓✓")).assertCountEquals(0)
        // Bob comes online, so the queued message reaches him; his reply comes after the receipt.
        runBlocking { peer(BOB).msg(ANN, "pong") }
        seen(hasTestTag("bubble") and hasText("pong"))
        // The double tick is checked only after Bob's "pong" has arrived, because the receipt
        // comes before the reply.
        seen(hasTestTag("bubble") and hasText("ping") and hasText("✓✓"))
        bob.close()
    }

    @Test fun sendReachesThePeerButNotABlankDraft() {
        signIn(ANN)
        // A copy-on-write list lets the test iterate the list while the peer's client appends
        // server lines to it.
        val events = CopyOnWriteArrayList<ServerLine>()
        contact(ANN, BOB, events)
        newChat(BOB)
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        // A draft of only spaces keeps the send button disabled.
        compose.onNodeWithTag("send").assertIsNotEnabled()
        send("hi bob")
        waitFor { events.any { it is ServerLine.Msg && it.message.text == "hi bob" } }
    }

    @Test fun strangerGetsTheKnockCard() {
        signIn(ANN)
        val events = CopyOnWriteArrayList<ServerLine>()
        // Dan is never accepted as a contact, so sending to him shows the knock card instead of
        // delivering.
        peer("dan@chat.example", events)
        newChat("dan@chat.example")
        send("hi dan")
        seen(hasTestTag("knock-card"))
        compose.onNodeWithTag("knock-send").performClick()
        // The knock carries the draft typed before the card appeared as its body.
        waitFor { events.any { it is ServerLine.Knocked && it.knock.body == "hi dan" } }
        seen(hasText("Request sent", substring = true))
    }

    @Test fun bubbleMenuCopiesReportsAndBlocks() {
        signIn(ANN)
        val bob = contact(ANN, BOB)
        // The id returned for the sent message is compared later with the report's message id.
        val id = runBlocking { bob.msg(ANN, "call me") }
        newChat(BOB)
        val bubble = hasTestTag("bubble") and hasText("call me")
        seen(bubble)
        fun menu(tag: String) {
            compose.onNode(bubble).performTouchInput { longClick() }
            compose.onNodeWithTag(tag).performClick()
        }
        menu("copy-message")
        val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip
        // The text is read back from the system clipboard rather than from the app's state.
        assertEquals("call me", clip?.getItemAt(0)?.text.toString())
        menu("report-user")
        // Blocking is tested separately at the end, through the block menu item.
        compose.onNodeWithText("Also block $BOB").performScrollTo().performClick() // report only
        compose.onNodeWithTag("report-send").performClick()
        seen(hasTestTag("report-close"))
        // A report made from a bubble names that message's id.
        assertEquals(id, server.reports().single().msgId)
        compose.onNodeWithTag("report-close").performClick()
        menu("block-user")
        compose.onNodeWithTag("block-confirm").performClick()
        waitFor { BOB in repo.blocked.value }
    }
}
