/*
 * Job 3: from Home's Settings, an address on one's own domain is registered; its DNS host (the
 * zone file's NS line) is offered as one-click and dashboard links, the one-click link opens the
 * host's connect page for the record, the TXT record is published in the zone file and verified;
 * the new address is signed in and Home returns.
 */
package app.qtwo.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import app.qtwo.AppHarness
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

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
        zone.writeText("ann.example NS ns1.dnshost.example\n")
        tap("domain-register")
        seen(hasText("Your DNS is at dnshost.example"))
        seen(hasTestTag("dns-dashboard"))
        val name = compose.onNodeWithTag("txt-name").shownText()
        val value = compose.onNodeWithTag("txt-value").shownText()
        tap("dns-one-click")
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://dnshost.example/connect?domain=ann.example&name=$name&value=${Uri.encode(value)}", opened.dataString)
        zone.appendText("$name TXT \"$value\"\n")
        tap("domain-verify")
        waitFor { repo.account.value?.addr == "ann@ann.example" && compose.onAllNodes(hasTestTag("new-chat")).fetchSemanticsNodes().isNotEmpty() }
    }
}
