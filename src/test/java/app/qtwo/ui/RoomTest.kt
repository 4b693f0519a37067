/*
 * Job tests for a room through the chat screen: its members list and shared name, and an agent
 * added to it with an invite on the clipboard, given a role from the agents bar and removed again.
 */
package app.qtwo.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import app.qtwo.AppHarness
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RoomTest : AppHarness() {
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun tagged(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    /** Signs ann in, runs [setup], puts her in #team and opens it from Home. */
    private fun openTeam(setup: () -> Unit = {}) {
        signIn("ann@chat.example")
        setup()
        runBlocking { repo.join("#team") }
        waitFor { tagged("conversation-row") }
        compose.onNodeWithTag("conversation-row").performClick()
        waitFor { !tagged("conversation-row") && shown("#team") }
    }

    @Test fun membersAndRoomNameAreShared() {
        val bob = peer("bob@chat.example")
        openTeam { runBlocking { bob.join("#team"); bob.invite("#team", "ann@chat.example") } }
        compose.onNodeWithText("#team").performClick()
        waitFor { shown("In #team") }
        compose.onNodeWithText("bob@chat.example").assertExists()
        compose.onNodeWithText("ann@chat.example").assertExists()
        compose.onNodeWithText("OK").performClick()

        compose.onNodeWithText("\u22ee").performClick()
        compose.onNodeWithText("Room info").performClick()
        compose.onNodeWithTag("room-name").performTextReplacement("Team A")
        compose.onNodeWithTag("room-info-save").performClick()
        waitFor { !tagged("room-info-dialog") && shown("Team A") }
        assertEquals("Team A", runBlocking { bob.roomInfo("#team") }.single().name)
    }

    @Test fun agentAddedWithInviteGetsRoleAndLeaves() {
        // An owner of an agent already (made on another device) may add agents to a room.
        runBlocking { peer("ann@chat.example").agentAdd("helper") }
        openTeam()
        compose.onNodeWithText("\u22ee").performClick()
        compose.onNodeWithText("Add agent").performClick()
        waitFor { shown("agent1") }
        compose.onNodeWithTag("add-agent-copy").performClick()
        waitFor { shown("Invite copied") }
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!
        val invite = cm.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(invite, "Address: ann.agent1@chat.example" in invite && "Chat: #team" in invite)
        compose.onNodeWithTag("add-agent-done").performClick()

        // Only the new agent is in this room; it has not logged in yet.
        waitFor { tagged("chat-agent-agent1") }
        assertTrue(!tagged("chat-agent-helper"))
        compose.onNodeWithTag("chat-agent-agent1").assert(hasText("Waiting to log in")).performClick()
        waitFor { tagged("agent-role-scribe") } // once the room's roles have loaded
        compose.onNodeWithTag("agent-role-scribe").performClick()
        waitFor { !tagged("agent-roles") && shown("Scribe") }
        compose.onNodeWithTag("chat-agent-agent1").assert(hasText("Scribe"))

        compose.onNodeWithTag("chat-agent-agent1").performClick()
        compose.onNodeWithTag("agent-remove-from-chat").performScrollTo().performClick()
        waitFor { !tagged("chat-agents") }
    }
}
