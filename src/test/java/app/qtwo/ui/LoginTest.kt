/*
 * Job 2 through the Login screen: signing in with a token, linking with a claim code, e-mail
 * sign-up with a handle and the mailed code, and an own-domain address verified by its TXT record
 * each end on Home as that address; a bad token shows an error and stays on Login.
 */
package app.qtwo.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.qtwo.AppHarness
import org.junit.Assert.assertNull
import org.junit.Test

class LoginTest : AppHarness() {
    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performScrollTo().performTextInput(text)
    private fun click(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    /** Waits until the account is [addr] and Home shows. */
    private fun onHomeAs(addr: String) {
        waitFor { repo.account.value?.addr == addr }
        compose.waitForIdle()
        compose.onNodeWithTag("new-chat").assertIsDisplayed()
    }

    @Test fun signInWithTokenOpensHome() {
        val token = server.addAccount("ann@chat.example")
        click("mode-signin")
        type("signin-addr", "ann@chat.example")
        type("signin-token", token)
        click("signin-submit")
        onHomeAs("ann@chat.example")
    }

    @Test fun badTokenShowsErrorAndStaysOnLogin() {
        server.addAccount("ann@chat.example")
        click("mode-signin")
        type("signin-addr", "ann@chat.example")
        type("signin-token", "0123456789abcdef")
        click("signin-submit")
        seen(hasText("Bad token"))
        assertNull(repo.account.value)
        compose.onNodeWithTag("login").assertIsDisplayed()
    }

    @Test fun linkDeviceWithClaimCode() {
        server.addAccount("ann@chat.example")
        click("mode-link")
        type("link-addr", "ann@chat.example")
        type("link-code", server.linkCode("ann@chat.example"))
        click("link-submit")
        onHomeAs("ann@chat.example")
    }

    @Test fun emailSignUpWithHandleAndMailedCode() {
        type("email-handle", "bobby")
        type("email-addr", "bob@mail.example")
        seen(hasText("bobby is available"))
        click("terms-agree")
        click("email-send")
        seen(hasTestTag("email-code")) // asked for once the server has mailed it
        val code = mailbox.readLines().single().substringAfter("to bob@mail.example code ")
        type("email-code", code)
        click("email-confirm")
        onHomeAs("bobby@chat.example")
    }

    @Test fun ownDomainIdentityVerifiedByTxtRecord() {
        click("mode-domain")
        type("domain-addr", "ann@ann.example")
        click("domain-register")
        // Continue is done once Check now is enabled again.
        seen(hasTestTag("domain-verify") and isEnabled())
        // The zone file names no DNS host for ann.example, so no provider links show.
        compose.onNodeWithTag("dns-one-click").assertDoesNotExist()
        compose.onNodeWithTag("dns-dashboard").assertDoesNotExist()
        zone.writeText("${compose.onNodeWithTag("txt-name").shownText()} TXT \"${compose.onNodeWithTag("txt-value").shownText()}\"\n")
        click("domain-verify")
        onHomeAs("ann@ann.example")
    }
}

/** The text a Text node shows. */
internal fun SemanticsNodeInteraction.shownText(): String =
    fetchSemanticsNode().config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString("")
