package app.qtwo.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.qtwo.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Test

class LoginTest : AppHarness() {
    @Test fun signInWithTokenOpensHome() {
        val token = server.addAccount("ann@chat.example")
        compose.onNodeWithTag("mode-signin").performClick()
        compose.onNodeWithTag("signin-addr").performTextInput("ann@chat.example")
        compose.onNodeWithTag("signin-token").performTextInput(token)
        compose.onNodeWithTag("signin-submit").performClick()
        waitFor { repo.account.value != null }
        assertEquals("ann@chat.example", repo.account.value?.addr)
        compose.waitForIdle()
        compose.onNodeWithTag("new-chat").assertIsDisplayed()
    }
}
