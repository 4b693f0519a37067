/*
 * Builds the screen that gives a signed-in user an address on their own domain, and the own-domain
 * flow it shares with LoginScreen. OwnDomainSetup registers the typed address (registerIdentity),
 * shows the TXT record of the returned proof with the DNS provider's one-click and dashboard links
 * (repo.dnsSetup, DnsSetupLinks.kt), and verifies the address (verifyIdentity) when asked. Once the
 * user has gone off to publish the record, IdentityBackCheck checks again every few seconds while
 * the screen is in front, and CreateIdentityBackCanceller stops that when the screen pauses. A live
 * record gives a token; found signs in with it, which switches the app to the new address.
 */
package app.qtwo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import app.qtwo.protocol.Protocol
import app.qtwo.state.ChatRepository
import kotlin.time.TimeSource
import kotlinx.coroutines.launch

/**
 * "Use your own domain": an address at [domain] (any domain when empty) for the signed-in user.
 * Back runs [onDone]; once the new address is signed in, [onOpenHome] returns to Home.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UseDomainScreen(repo: ChatRepository, domain: String, onDone: () -> Unit, onOpenHome: () -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Use your own domain", fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onDone) { Icon(QtwoIcons.back, contentDescription = "Back") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
    ) { padding ->
        Box(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentAlignment = Alignment.TopCenter,
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = 600.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .testTag("use-domain"),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(
                    "Chat as you@${domain.ifEmpty { "yourcompany.com" }}. Register the address, add " +
                        "one DNS record, and the app switches to it once the record is live.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                )
                OwnDomainSetup(repo = repo, domain = domain, onSignedIn = onOpenHome)
            }
        }
    }
}

/**
 * Register an address on one's own domain, publish its TXT record and verify it until the record
 * is live; [onSignedIn] runs once the address is signed in.
 */
@Composable
internal fun OwnDomainSetup(repo: ChatRepository, domain: String, onSignedIn: () -> Unit) {
    val scope = rememberCoroutineScope()
    val addr = remember { mutableStateOf("") }
    val proof = remember { mutableStateOf<Protocol.Proof?>(null) }
    var setup by remember { mutableStateOf<Protocol.DnsSetup?>(null) }
    // Set once the user has gone off to publish the record (a DNS link or a check); while set and
    // the screen is in front, the record is checked again every little while.
    val opened = remember { mutableStateOf(false) }
    val token = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val lastCheck = remember { mutableStateOf(TimeSource.Monotonic.markNow()) }
    var error by remember { mutableStateOf<String?>(null) }

    // Runs one step with busy set; a failure becomes the error line.
    fun step(block: suspend () -> Unit) {
        busy.value = true; error = null
        scope.launch {
            try { block() } catch (e: Exception) { error = friendlyError(e) } finally { busy.value = false }
        }
    }

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // A new address starts over: the old record and links no longer apply.
        OutlinedTextField(
            value = addr.value,
            onValueChange = { addr.value = it.trim().lowercase(); proof.value = null; setup = null; opened.value = false },
            label = { Text("Address") },
            placeholder = { Text("you@${domain.ifEmpty { "yourcompany.com" }}") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("domain-addr"),
        )
        Button(
            onClick = {
                step {
                    registerIdentity(repo, addr, proof)
                    // The provider's links are looked up for the record's value.
                    proof.value?.let { setup = repo.dnsSetup(addr.value, it.txtValue) }
                }
            },
            enabled = !busy.value && Protocol.isAddress(addr.value),
            modifier = Modifier.fillMaxWidth().height(48.dp).testTag("domain-register"),
        ) { Text("Continue") }

        proof.value?.let { p ->
            Text("Add this TXT record at ${Protocol.domainOf(addr.value)}:", fontWeight = FontWeight.SemiBold)
            SelectionContainer {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(p.txtName, fontFamily = FontFamily.Monospace, fontSize = 13.sp, modifier = Modifier.testTag("txt-name"))
                    Text(p.txtValue, fontFamily = FontFamily.Monospace, fontSize = 13.sp, modifier = Modifier.testTag("txt-value"))
                }
            }
            Text(
                "or serve it at ${p.wellKnownUrl}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
            setup?.let {
                OneClickDnsCard(it) { opened.value = true }
                DnsDashboardButton(it) { opened.value = true }
            }
            if (opened.value) WaitingForRecord("Waiting for the record to go live…")
            OutlinedButton(
                onClick = {
                    opened.value = true
                    lastCheck.value = TimeSource.Monotonic.markNow()
                    step { verifyIdentity(repo, addr, addr.value, onSignedIn, opened, token) }
                },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth().height(48.dp).testTag("domain-verify"),
            ) { Text("Check now") }
        }
        error?.let { ErrorText(it) }

        // While waiting and resumed, check again and again; pausing (or the record being found)
        // cancels the loop.
        LifecycleResumeEffect(opened.value) {
            val back = if (opened.value) scope.launch {
                while (opened.value) IdentityBackCheck(busy, lastCheck, repo, addr, addr.value, onSignedIn, opened, token)
            } else null
            CreateIdentityBackCanceller(back)
        }
    }
}

/** One quiet check of the record: a failure just means it is not live yet. */
internal suspend fun check(
    lastCheck: MutableState<TimeSource.Monotonic.ValueTimeMark>, repo: ChatRepository,
    addr: MutableState<String>, alias: String, onSignedIn: () -> Unit,
    opened: MutableState<Boolean>, token: MutableState<String>,
) {
    lastCheck.value = TimeSource.Monotonic.markNow()
    runCatching { verifyIdentity(repo, addr, alias, onSignedIn, opened, token) }
}

/** The record is live and gave [result], a token: keep it, sign in as [alias], stop waiting. */
internal suspend fun found(
    repo: ChatRepository, alias: String, onSignedIn: () -> Unit,
    opened: MutableState<Boolean>, token: MutableState<String>, result: String,
) {
    token.value = result
    repo.signIn(alias, result)
    // Cleared only now: clearing it ends the waiting loop, which may be the caller of this.
    opened.value = false
    onSignedIn()
}
