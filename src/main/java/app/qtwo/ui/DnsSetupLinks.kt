/*
 * Renders the three pieces of a DNS setup screen: a card with the provider's one-click connect
 * link, an outlined button to the DNS dashboard, and a "waiting" row with a spinner. Both link
 * composables read their URL from the shared `Protocol.DnsSetup` and return early, drawing
 * nothing, when that URL is null. Otherwise they open it through `LocalUriHandler`, discard any
 * failure, and then call `onOpened`. No state is kept here; the caller decides what happens after
 * a click.
 */
package app.qtwo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.qtwo.protocol.Protocol

/**
 * Card offering to open the provider's one-click connect link; shows nothing when the setup has
 * no connect URL.
 */
@Composable
fun OneClickDnsCard(setup: Protocol.DnsSetup, onOpened: () -> Unit) {
    val url = setup.connectUrl ?: return
    val uri = LocalUriHandler.current
    // Names are tried in order: `connectProvider`, then `provider`, then a generic phrase. For
    // example, if `connectProvider` is null and `provider` is "Example", every label reads
    // "Example".
    val provider = setup.connectProvider ?: setup.provider ?: "your DNS provider"
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Your DNS is at $provider",
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "Sign in at $provider and approve. The record is filled in for you, and " +
                    "QueueTwo signs you in by itself once it is live.",
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontSize = 13.sp,
            )
            Button(
                onClick = {
                    // A failure to open the link is ignored; the callback still runs.
                    runCatching { uri.openUri(url) }
                    onOpened()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .testTag("dns-one-click"),
            ) { Text("Add the record at $provider") }
        }
    }
}

/**
 * Outlined button that opens `setup.dashboardUrl` and draws nothing when that URL is null. The
 * label falls back to "Open your DNS settings" when `dashboardProvider` is null.
 */
@Composable
fun DnsDashboardButton(setup: Protocol.DnsSetup, onOpened: () -> Unit) {
    val url = setup.dashboardUrl ?: return
    val uri = LocalUriHandler.current
    OutlinedButton(
        onClick = {
            runCatching { uri.openUri(url) }
            onOpened()
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .testTag("dns-dashboard"),
    ) { Text("Open ${setup.dashboardProvider ?: "your DNS"} settings") }
}

/**
 * Static status row: a 16dp spinner with a 2dp stroke beside the caller's text. It neither polls
 * nor holds state, so the caller must remove it once the record is live.
 */
@Composable
fun WaitingForRecord(text: String) {
    Row(
        modifier = Modifier.padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(10.dp))
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    }
}
