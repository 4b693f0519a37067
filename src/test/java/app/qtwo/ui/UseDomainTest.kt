/*
 * Job 3: from Home's Settings, an address on one's own domain is registered, its TXT record
 * published in the zone file and verified; the new address is signed in and Home returns.
 */
package app.qtwo.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import app.qtwo.AppHarness
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Test

class UseDomainTest : AppHarness() {
    // Effects resume on the main thread, as on a device: the screen navigates after the sign-in.
    override val effectContext get() = StandardTestDispatcher()

    private fun tap(tag: String) {
        seen(hasTestTag(tag) and isEnabled())
        compose.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test fun ownDomainFromSettingsSignsInAndReturnsHome() {
        signIn("ann@chat.example")
        tap("open-settings")
        tap("use-domain")
        tap("domain-addr")
        compose.onNodeWithTag("domain-addr").performTextInput("ann@ann.example")
        tap("domain-register")
        seen(hasTestTag("txt-value"))
        zone.writeText("${compose.onNodeWithTag("txt-name").shownText()} TXT \"${compose.onNodeWithTag("txt-value").shownText()}\"\n")
        tap("domain-verify")
        waitFor { repo.account.value?.addr == "ann@ann.example" && compose.onAllNodes(hasTestTag("new-chat")).fetchSemanticsNodes().isNotEmpty() }
    }
}
