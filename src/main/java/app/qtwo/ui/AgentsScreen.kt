/*
 * Builds the agents screen: Prime's on/off switch, adding an agent (its claim comes back as the
 * setup message to hand over, AgentInstructions), hosting a new agent on a provider the server
 * offers, and the directory of the user's agents. Each agent row tells whether it is online or
 * when it was last seen, opens its chat, removes it, and unfolds its allow-list (allow and deny)
 * and its hosting (provider, key, instructions, stop). The directory and Prime state load when the
 * connection is online and after each change, through the helper files beside this one
 * (refreshAgentList, removeAgentAndRefresh, allowAgent, denyAgent, loadHostInfo, hostAgentSave,
 * hostAgentStop, primeOnAndRefresh, primeOffAndRefresh); errors show in one line under the form.
 */
package app.qtwo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.qtwo.protocol.ConnState
import app.qtwo.protocol.Host
import app.qtwo.protocol.Prime
import app.qtwo.protocol.Protocol
import app.qtwo.protocol.ServerLine
import app.qtwo.state.AgentInstructions
import app.qtwo.state.ChatRepository
import kotlinx.coroutines.launch

/** Agents: Prime, adding and hosting agents, and the directory with allow-lists and hosting. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgentsScreen(repo: ChatRepository, onBack: () -> Unit, onOpenChat: (String) -> Unit) {
    // The three repository values are read through delegated State, so a change in any of them
    // recomposes the whole screen; conn alone decides whether the screen counts as online.
    val conn by repo.conn.collectAsStateCompat()
    val account by repo.account.collectAsStateCompat()
    val server by repo.server.collectAsStateCompat()
    val copy = rememberClipboardCopier()
    val scope = rememberCoroutineScope()
    // These holders stay as MutableState objects rather than by-delegates because the helpers and
    // AgentDetails receive them and write into them directly, and each such write recomposes this
    // screen.
    val agents = remember { mutableStateOf(emptyList<ServerLine.Agent>()) }
    val error = remember { mutableStateOf<String?>(null) }
    val claim = remember { mutableStateOf<Protocol.AgentClaim?>(null) }
    val prime = remember { mutableStateOf<Prime.State?>(null) }
    val primeBusy = remember { mutableStateOf(false) }
    // Holds the address of the agent last looked up together with its hosting, or null before any
    // lookup; every unfolded row shares this one holder, which is why AgentDetails checks the
    // address before using it.
    val hostFor = remember { mutableStateOf<Pair<String, Host.Info?>?>(null) }
    // Stays null until the offer loads, and also when loading it fails, which keeps canHost false
    // and the hosting dialog from ever showing.
    var offer by remember { mutableStateOf<Host.Offer?>(null) }
    // The address of the agent whose allow-list and hosting are unfolded.
    var open by remember { mutableStateOf<String?>(null) }
    // The hosting dialog: the agent (null for a new one) and its current hosting.
    var hosting by remember { mutableStateOf<Pair<String?, Host.Info?>?>(null) }
    // The draft name for the Add button, kept already trimmed and lowercased by its text field.
    var name by remember { mutableStateOf("") }
    // Used as the key of the loading effect below, so the effect runs again each time the
    // connection flips between online and not.
    val online = conn is ConnState.Online
    // Null-safe on both levels: with no offer the left side is null and the comparison with true
    // gives false; an offer with zero providers also gives false; one provider or more gives true.
    val canHost = offer?.providers?.isNotEmpty() == true

    // Runs one action; a failure becomes the error line.
    fun act(block: suspend () -> Unit) {
        // The old message is cleared before the launch, so a stale error never sits beside a fresh
        // attempt; only a thrown Exception lands in the line, through friendlyError.
        error.value = null
        scope.launch { try { block() } catch (e: Exception) { error.value = friendlyError(e) } }
    }

    // Load the directory, Prime and the hosting offer whenever the connection comes online; Prime
    // and hosting stay hidden where the server offers neither.
    LaunchedEffect(online) {
        // Going offline does nothing here, so the last directory, Prime state and offer stay on
        // screen until the next time the connection comes online.
        if (online) {
            act { refreshAgentList(repo, agents) }
            // Prime and the offer load one after another inside the effect, each failure turning
            // into null, while the directory load runs on its own coroutine through act.
            prime.value = runCatching { repo.prime() }.getOrNull()
            offer = runCatching { repo.hostOffer() }.getOrNull()
        }
    }

    // Closing the hosting dialog folds the agent up and reloads the directory, which shows hosting.
    val hostClosed = { hosting = null; open = null; act { refreshAgents(repo, agents) } }

    // All content sits in one scrolling column below the top bar; the hosting dialog is composed
    // after the Scaffold so that it floats over it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Agents", fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(QtwoIcons.back, contentDescription = "Back") }
                },
                actions = {
                    TextButton(onClick = { act { refreshAgentList(repo, agents) } }, modifier = Modifier.testTag("agents-refresh")) {
                        Text("Refresh")
                    }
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
            // Width is capped at 600 dp and centred by the surrounding Box; the column scrolls as
            // a whole and is not lazy, so every agent row is composed at once.
            Column(
                modifier = Modifier
                    .widthIn(max = 600.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .testTag("agents-list"),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // ---- Prime
                prime.value?.let { s ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) lets the title and status take all free width and pushes the
                        // Chat button and the switch to the end of the row.
                        Column(modifier = Modifier.weight(1f)) {
                            Text("Prime", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            // The suffix is part of the on branch, so with on, addr "p", today 3,
                            // daily 10 and failing, the line reads "On as p, 3 of 10 today,
                            // failing"; when off it is just "Off".
                            Text(
                                if (s.on) "On as ${s.addr}, ${s.today} of ${s.daily} today" + (if (s.failing) ", failing" else "")
                                else "Off",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 13.sp,
                            )
                        }
                        // The Chat button appears only when Prime has an address to open.
                        s.addr?.let { a ->
                            TextButton(onClick = { onOpenChat(a) }, modifier = Modifier.testTag("prime-chat")) { Text("Chat") }
                        }
                        // primeBusy goes true before the request starts and is handed to the
                        // helpers with the other holders. The switch stays disabled while busy;
                        // turning Prime off is always possible, but turning it on needs
                        // s.available.
                        Switch(
                            checked = s.on,
                            onCheckedChange = { on ->
                                primeBusy.value = true
                                act {
                                    if (on) primeOnAndRefresh(repo, error, prime, agents, primeBusy)
                                    else primeOffAndRefresh(repo, error, prime, agents, primeBusy)
                                }
                            },
                            enabled = !primeBusy.value && (s.on || s.available),
                            modifier = Modifier.testTag("prime-switch"),
                        )
                    }
                }

                // ---- Add an agent
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each keystroke is trimmed and lowercased, so typing "Bob " leaves "bob" and
                    // a space can never be entered.
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it.trim().lowercase() },
                        label = { Text("New agent name") },
                        singleLine = true,
                        modifier = Modifier.weight(1f).testTag("agent-name"),
                    )
                    Spacer(Modifier.width(8.dp))
                    Button(
                        onClick = {
                            act {
                                // The claim is stored before the name is cleared and the list
                                // reloaded; if addAgent throws, the typed name stays, and if only
                                // the reload fails, the claim card still shows next to the error.
                                claim.value = repo.addAgent(name)
                                name = ""
                                refreshAgents(repo, agents)
                            }
                        },
                        enabled = name.isNotBlank(),
                        modifier = Modifier.testTag("agent-add"),
                    ) { Text("Add") }
                }
                // Setting hosting to a pair whose agent is null opens the dialog for a new agent,
                // because the dialog at the end shows whenever both hosting and offer are
                // non-null.
                if (canHost) {
                    OutlinedButton(
                        onClick = { hosting = null to null },
                        modifier = Modifier.fillMaxWidth().testTag("host-new"),
                    ) { Text("Host a new agent") }
                }
                // The claim of the agent just added, as the message to hand to it.
                claim.value?.let { c ->
                    val text = AgentInstructions.text(account?.addr.orEmpty(), c, server.host)
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("Hand this to the agent for ${c.addr}", fontWeight = FontWeight.SemiBold)
                            SelectionContainer { Text(text, fontSize = 13.sp, modifier = Modifier.testTag("agent-claim")) }
                            Row {
                                TextButton(
                                    onClick = { copy("QueueTwo agent invite", text, true) },
                                    modifier = Modifier.testTag("agent-copy"),
                                ) { Text("Copy") }
                                // Done only clears the claim, which hides this card; nothing is
                                // sent to the server.
                                TextButton(onClick = { claim.value = null }) { Text("Done") }
                            }
                        }
                    }
                }
                // One shared line for every action on this screen, placed between the form and the
                // directory.
                error.value?.let { ErrorText(it) }

                // ---- The directory
                SectionLabel("Your agents")
                // The placeholder also shows before the first load finishes and after a failed
                // one, since the list starts empty.
                if (agents.value.isEmpty()) {
                    Text("No agents yet.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                }
                // Each agent gets its own rounded background column, so its unfolded details share
                // the card of its row.
                for (a in agents.value) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant),
                    ) {
                        // Tapping the open row folds it and tapping another row moves the fold
                        // there, so at most one agent is unfolded at a time.
                        AgentRow(
                            a,
                            onToggle = { open = if (open == a.addr) null else a.addr },
                            onChat = { onOpenChat(a.addr) },
                            onRemove = { act { removeAgentAndRefresh(a.addr, repo, error, claim, agents) } },
                        )
                        // AgentDetails is composed only while its row is open, so its remembered
                        // state and loading effect start over, and the allow-list reloads, on
                        // every unfold.
                        if (open == a.addr) {
                            AgentDetails(repo, a, canHost, hostFor, error, onHost = { hosting = a.addr to it })
                        }
                    }
                }
            }
        }
    }

    // Local copies of the delegated properties let the null checks smart-cast, which a
    // by-delegated var cannot do.
    val o = offer
    val h = hosting
    if (o != null && h != null) {
        // The dialog gets hostClosed, which clears hosting to remove the dialog, folds the row and
        // reloads the directory.
        HostDialog(repo, o, agent = h.first, current = h.second, onClose = hostClosed)
    }
}

/** One agent: name, whether it is online or when it was seen, hosting, chat and remove. */
@Composable
private fun AgentRow(a: ServerLine.Agent, onToggle: () -> Unit, onChat: () -> Unit, onRemove: () -> Unit) {
    // The else branch prefers seenAgo's text and falls back to the agent's status when seenAgo
    // gives null, e.g. "seen 5m ago" or the raw status.
    val seen = if (a.online) "online" else seenAgo(a.lastSeen)?.let { "seen $it" } ?: a.status
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 8.dp)
            .testTag("agent-row"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        InitialAvatar(a.addr, 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(a.label, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // listOfNotNull drops a missing part, so an unhosted agent shows only the seen text,
            // and a hosted one shows both joined by a middle dot.
            Text(
                listOfNotNull(seen, a.hosted?.let { "hosted on $it" }).joinToString(" · "),
                color = if (a.online) teal else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
        }
        TextButton(onClick = onChat, modifier = Modifier.testTag("agent-chat")) { Text("Chat") }
        IconButton(onClick = onRemove, modifier = Modifier.testTag("agent-remove")) {
            Icon(QtwoIcons.delete, contentDescription = "Remove ${a.label}", tint = MaterialTheme.colorScheme.error)
        }
    }
}

/** An unfolded agent: its address, allow-list with allow / deny, and hosting when offered. */
@Composable
private fun AgentDetails(
    repo: ChatRepository,
    a: ServerLine.Agent,
    canHost: Boolean,
    hostFor: MutableState<Pair<String, Host.Info?>?>,
    error: MutableState<String?>,
    onHost: (Host.Info?) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Both holders are keyed on the address, so if this slot is reused for another agent, its
    // allow-list and draft start empty instead of showing the previous agent's.
    val allowed = remember(a.addr) { mutableStateOf(emptyList<ServerLine.Allowed>()) }
    val newAllow = remember(a.addr) { mutableStateOf("") }
    // The allow-list loads first, then the hosting lookup, which runs only when hosting is offered
    // and fills the shared hostFor.
    LaunchedEffect(a.addr) {
        refreshAllowed(repo, allowed, error, a.addr)
        if (canHost) loadHostInfo(repo, a, hostFor, error)
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 68.dp, end = 16.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        AddressLine(a.addr)
        Text("Allowed to talk with", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // A knocked entry gets " (knocked)" appended to its target.
        for (entry in allowed.value) {
            Row(modifier = Modifier.testTag("allow-row"), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    entry.target + if (entry.knocked) " (knocked)" else "",
                    fontSize = 14.sp,
                    modifier = Modifier.weight(1f),
                )
                // Remove and Allow launch in this composable's own scope rather than through act,
                // so the screen's error line is not cleared first; the helpers receive the
                // allow-list and error holders instead.
                TextButton(
                    onClick = { scope.launch { denyAgent(a, repo, entry.target, allowed, error) } },
                    modifier = Modifier.testTag("allow-remove"),
                ) { Text("Remove") }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = newAllow.value,
                onValueChange = { newAllow.value = it.trim() },
                label = { Text("Address or #room") },
                singleLine = true,
                modifier = Modifier.weight(1f).testTag("allow-target"),
            )
            TextButton(
                onClick = { scope.launch { allowAgent(repo, a, newAllow, allowed, error) } },
                enabled = newAllow.value.isNotBlank(),
                modifier = Modifier.testTag("allow-add"),
            ) { Text("Allow") }
        }
        if (canHost) {
            // Only the lookup for this agent counts; another agent's may still be in hostFor.
            val info = hostFor.value?.takeIf { it.first == a.addr }?.second
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows "Not hosted" both when the agent has no hosting and while the lookup for
                // this agent has not yet answered.
                Text(info?.let { "Hosted on ${it.provider}" } ?: "Not hosted", fontSize = 14.sp, modifier = Modifier.weight(1f))
                // The button passes this agent's info, possibly null, to onHost, which opens the
                // dialog with Stop available only when info exists.
                TextButton(onClick = { onHost(info) }, modifier = Modifier.testTag("agent-host")) {
                    Text(if (info != null) "Change" else "Host it")
                }
            }
        }
    }
}

/**
 * Hosting of [agent] (a new agent, named here, when null) on one of the offered providers, with an
 * API key where the provider needs one and, for a new agent, its instructions; [current] adds Stop.
 */
@Composable
private fun HostDialog(repo: ChatRepository, offer: Host.Offer, agent: String?, current: Host.Info?, onClose: () -> Unit) {
    // The dialog leaves the composition whenever it closes, so all of these remembered fields
    // start fresh each time it opens.
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    // Picks the current provider if the offer still lists it, otherwise the first one; e.g.
    // current "b" with providers a and b selects b, and a new agent gets a. first() needs a
    // non-empty list, and the dialog opens only from buttons shown when canHost.
    val provider = remember { mutableStateOf(offer.providers.firstOrNull { it.id == current?.provider } ?: offer.providers.first()) }
    val key = remember { mutableStateOf("") }
    val prompt = remember { mutableStateOf("") }
    // Unlike the screen's nullable error, an empty string here means no error.
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // The server keeps the key it has while the provider stays the same.
    val keepsKey = current != null && current.provider == provider.value.id

    // While a request runs, tapping outside is ignored and Cancel is disabled, so the dialog
    // cannot close mid-request.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onClose() },
        title = { Text(if (agent == null) "Host a new agent" else "Hosting for $agent") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (agent == null) {
                    OutlinedTextField(
                        value = name.value,
                        onValueChange = { name.value = it.trim().lowercase() },
                        label = { Text("Name") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("host-name"),
                    )
                }
                for (p in offer.providers) {
                    // selectable makes the whole row the click target, which is why the
                    // RadioButton gets a null onClick; selection compares providers with ==.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(selected = p == provider.value, onClick = { provider.value = p })
                            .testTag("host-provider-${p.id}"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = p == provider.value, onClick = null)
                        Spacer(Modifier.width(8.dp))
                        Text(p.id)
                    }
                }
                // The key field shows only for providers that need one, but the typed key stays in
                // key even after another provider is picked.
                if (provider.value.needsKey) {
                    OutlinedTextField(
                        value = key.value,
                        onValueChange = { key.value = it },
                        label = { Text(if (keepsKey) "API key (blank keeps the current one)" else "API key") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth().testTag("host-key"),
                    )
                }
                if (agent == null) {
                    OutlinedTextField(
                        value = prompt.value,
                        onValueChange = { prompt.value = it },
                        label = { Text("Instructions (optional)") },
                        minLines = 3,
                        modifier = Modifier.fillMaxWidth().testTag("host-prompt"),
                    )
                }
                if (error.value.isNotEmpty()) ErrorText(error.value)
                // Stop is offered only when there is current hosting; busy is set and the error
                // cleared before hostAgentStop runs, which receives onClose, error and busy.
                if (current != null) {
                    TextButton(
                        onClick = {
                            busy.value = true; error.value = ""
                            scope.launch { hostAgentStop(repo, current, onClose, error, busy) }
                        },
                        enabled = !busy.value,
                        modifier = Modifier.testTag("host-stop"),
                    ) { Text("Stop hosting", color = MaterialTheme.colorScheme.error) }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    busy.value = true; error.value = ""
                    scope.launch {
                        // hostAgentSave gets every field holder plus keepsKey and current, and
                        // closes the dialog through the lambda it is given.
                        hostAgentSave(keepsKey, current, repo, agent, { onClose() }, key, name, provider, prompt, error, busy)
                    }
                },
                enabled = !busy.value && (agent != null || name.value.isNotBlank()),
                modifier = Modifier.testTag("host-save"),
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onClose, enabled = !busy.value) { Text("Cancel") } },
    )
}

/** Load the agent directory into [agents]. Errors bubble to the caller. */
internal suspend fun refresh(repo: ChatRepository, agents: MutableState<List<ServerLine.Agent>>) {
    // Replaces the whole list with the server's answer; an exception propagates so that act can
    // show it.
    agents.value = repo.agents()
}

/** Load [agentAddr]'s allow-list into [allowed]; a failure becomes the error line instead. */
internal suspend fun refreshAllowed(
    repo: ChatRepository,
    allowed: MutableState<List<ServerLine.Allowed>>,
    errorState: MutableState<String?>,
    agentAddr: String,
) {
    // On failure the previous allow-list stays on screen; a success does not clear an earlier
    // error.
    runCatching { repo.agentAllowed(agentAddr) }
        .onSuccess { allowed.value = it }
        .onFailure { errorState.value = friendlyError(it) }
}
