/*
 * Job tests for the Agents screen: adding an agent (its claim shown) into the directory and
 * editing its allow-list; hosting a new agent on an offered provider and stopping it; Prime on/off,
 * and a failed flip while offline leaves the switch usable.
 */
package app.qtwo.ui

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import app.qtwo.AppHarness
import app.qtwo.protocol.ConnState
import org.junit.Test

class AgentsTest : AppHarness() {
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun count(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().size

    /** Flips the prime switch once it takes a tap (not while the last flip still reloads). */
    private fun prime() {
        seen(hasTestTag("prime-switch") and isEnabled())
        compose.onNodeWithTag("prime-switch").performClick()
    }

    private fun openAgents() {
        signIn("ann@chat.example")
        compose.onNodeWithTag("open-agents").performClick()
        waitFor { shown("No agents yet.") }
    }

    @Test fun addAgentAndEditItsAllowList() {
        openAgents()
        compose.onNodeWithTag("agent-name").performTextInput("bot")
        compose.onNodeWithTag("agent-add").performClick()
        waitFor { count("agent-claim") == 1 && count("agent-row") == 1 }
        compose.onNodeWithTag("agent-claim").assert(hasText("Address: ann.bot@chat.example", substring = true))

        compose.onNodeWithTag("agent-row").performScrollTo().performClick()
        compose.onNodeWithTag("allow-target").performScrollTo().performTextInput("bob@chat.example")
        compose.onNodeWithTag("allow-add").performClick()
        waitFor { count("allow-row") == 1 }
        compose.onNodeWithTag("allow-row").assert(hasAnyDescendant(hasText("bob@chat.example")))
        compose.onNodeWithTag("allow-remove").performClick()
        waitFor { count("allow-row") == 0 }
    }

    @Test fun hostAgentThenStopAndSwitchPrime() {
        openAgents()
        waitFor { count("host-new") == 1 } // shown once the hosting offer has loaded
        compose.onNodeWithTag("host-new").performClick()
        compose.onNodeWithTag("host-name").performTextInput("helper")
        compose.onNodeWithTag("host-provider-basic").performClick()
        compose.onNodeWithTag("host-save").performClick()
        waitFor { shown("hosted on chat.example") }

        compose.onNodeWithTag("agent-row").performClick()
        waitFor { shown("Hosted on basic") }
        compose.onNodeWithTag("agent-host").performScrollTo().performClick()
        compose.onNodeWithTag("host-stop").performClick()
        waitFor { count("host-stop") == 0 && !shown("hosted on") }

        prime()
        waitFor { shown("On as ann.prime@chat.example") }
        prime()
        waitFor { shown("Off") }

        server.stop() // offline, the flip and its re-read fail: the error shows, the switch takes taps
        waitFor { repo.conn.value !is ConnState.Online }
        prime()
        waitFor { shown("not connected") }
        prime()
    }
}
