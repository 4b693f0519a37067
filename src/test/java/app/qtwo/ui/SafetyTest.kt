/*
 * Safety through the real screens: report and block a person from the chat's header menu, and
 * delete the account from Settings.
 */
package app.qtwo.ui

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.qtwo.AppHarness
import app.qtwo.stubs.StubChatServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SafetyTest : AppHarness() {
    /** Picks [item] from the chat header's menu. */
    private fun header(item: String) {
        // The vertical ellipsis glyph is the chat header's overflow button.
        compose.onNodeWithText("\u22ee").performClick()
        compose.onNodeWithText(item).performClick()
    }

    @Test fun reportAndBlockFromTheChatHeader() {
        signIn(ANN)
        contact(ANN, BOB)
        newChat(BOB)
        // Waiting for the empty-chat hint makes sure the chat screen is open before the header
        // menu is used.
        seen(hasText("Say hi", substring = true))
        header("Report")
        compose.onNodeWithText("Also block $BOB").performScrollTo().performClick() // report only
        compose.onNodeWithTag("report-send").performClick()
        seen(hasTestTag("report-close"))
        // The server assigns id and time, so both are zeroed before comparing. A report from the
        // header carries no message id, hence the null.
        assertEquals(listOf(StubChatServer.Report(0, ANN, BOB, null, "Spam or scam", 0)),
            server.reports().map { it.copy(id = 0, time = 0) })
        compose.onNodeWithTag("report-close").performClick()
        header("Block")
        compose.onNodeWithTag("block-confirm").performClick()
        waitFor { BOB in repo.blocked.value }
        // Blocking closes the chat, so the Home screen's new-chat button shows again.
        seen(hasTestTag("new-chat")) // the chat closes
    }

    @Test fun deleteAccountGoesBackToLogin() {
        signIn(ANN)
        // Bob connects before the deletion so he can try to reach Ann afterwards.
        val bob = peer(BOB)
        compose.onNodeWithTag("open-settings").performClick()
        compose.onNodeWithTag("delete-account").performScrollTo().performClick()
        compose.onNodeWithTag("delete-account-confirm").performClick()
        seen(hasTestTag("login"))
        assertEquals(null, repo.account.value)
        // Once the account is deleted, a knock to Ann's address fails.
        assertTrue(runCatching { runBlocking { bob.knock(ANN) } }.isFailure) // no such address now
    }
}
