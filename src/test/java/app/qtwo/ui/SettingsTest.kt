/*
 * Jobs 1 and 10: signed out shows Login, signed in shows Home, whose Settings button opens Settings;
 * Settings lists the server's blocks and unblocks, signs out to Login, and its developer options
 * save a server host:port, to which the session moves at once.
 */
package app.qtwo.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import app.qtwo.AppHarness
import app.qtwo.protocol.ConnState
import app.qtwo.state.ServerSettings
import app.qtwo.stubs.StubChatServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : AppHarness() {
    private fun count(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().size

    private fun openSettings(addr: String = "ann@chat.example") {
        signIn(addr)
        compose.onNodeWithTag("open-settings").performClick()
        compose.onNodeWithTag("settings-list").assertIsDisplayed()
    }

    @Test fun signedOutShowsLoginSignedInShowsHomeWhichOpensSettings() {
        compose.onNodeWithTag("login").assertIsDisplayed()
        openSettings()
        assertEquals(0, count("domain-addr"))
    }

    @Test fun blockedListShowsAndUnblockWorks() {
        // Blocked from another device of ann's, so only the server knows it.
        val other = peer("ann@chat.example")
        runBlocking { other.block("spam@chat.example") }
        openSettings()
        waitFor { count("blocked-row") == 1 }
        compose.onNodeWithText("Unblock").performClick()
        waitFor { count("blocked-row") == 0 }
        assertTrue(runBlocking { other.blocks() }.isEmpty())
    }

    @Test fun signOutReturnsToLogin() {
        openSettings()
        compose.onNodeWithTag("sign-out").performScrollTo().performClick()
        waitFor { count("login") == 1 }
        assertNull(repo.account.value)
    }

    @Test fun developerOptionsSaveServerAndReconnect() {
        val next = StubChatServer(zone, mailbox).start()
        try {
            openSettings()
            compose.onNodeWithText("Server (host:port)").performScrollTo().performTextClearance()
            compose.onNodeWithText("Server (host:port)").performTextInput("127.0.0.1:${next.port}")
            compose.onNodeWithText("Save").performScrollTo().performClick()
            assertEquals(ServerSettings("127.0.0.1", next.port, tls = false), repo.server.value)
            // The session moves to the new server, which does not know ann's token.
            waitFor { repo.conn.value is ConnState.AuthFailed }
        } finally { next.stop() }
    }
}
