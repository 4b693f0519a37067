/*
 * Builds the settings screen from the repository's server, account, blocked-address and connection
 * flows, each read as Compose state so the screen recomposes whenever one changes. SettingsScreen
 * lays out grouped sections through Group, SettingsRow and RowDivider, while the delete dialog and
 * developer options keep their own local state. Account-only sections, including the header,
 * blocked people, sign out and deletion, are drawn only while an account is present. The
 * repository is called directly to refresh blocks, sign out and save server settings, and
 * developer options edit a host string and TLS flag that are written only when Save or Reset is
 * pressed.
 */
package app.qtwo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.qtwo.protocol.ConnState
import app.qtwo.state.ChatRepository
import kotlinx.coroutines.launch

/**
 * Settings screen: account header, blocked people, support and legal links,
 * sign out, account deletion, and developer options, which show after tapping
 * the version label seven times or when not on the default server.
 */
@Composable
fun SettingsScreen(
    repo: ChatRepository,
    onBack: (() -> Unit)?,
    onUseDomain: (() -> Unit)? = null,
    bottomBar: @Composable () -> Unit = {},
) {
    // Each flow is read as state, so a change in server, account, blocked set or connection
    // recomposes the whole screen.
    val server by repo.server.collectAsStateCompat()
    val account by repo.account.collectAsStateCompat()
    val blocked by repo.blocked.collectAsStateCompat()
    val conn by repo.conn.collectAsStateCompat()
    val uriHandler = LocalUriHandler.current
    // The scope is tied to this composition, so unblock calls launched on it are cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()

    // These use plain remember, so an open delete dialog and any unblock error are dropped on
    // configuration change, unlike the tap count below.
    var deleting by remember { mutableStateOf(false) }
    var safetyError by remember { mutableStateOf<String?>(null) }
    // The count is saveable so tap progress survives recreation; it keeps counting past seven,
    // which still satisfies the check.
    var versionTaps by rememberSaveable { mutableStateOf(0) }
    // Example: after six taps on the default host the section stays hidden, and the seventh tap
    // shows it. Any other host shows it with no taps at all.
    val devOptions = versionTaps >= 7 || server.host != "chat.messenger.example"

    // Refresh the blocked list when signed in and online; failures are ignored.
    LaunchedEffect(account != null && conn is ConnState.Online) {
        // The key is a single Boolean, so the effect restarts only when the signed-in-and-online
        // condition flips. The check repeats here so that a restart caused by the flip to false
        // does nothing.
        if (account != null && conn is ConnState.Online) {
            runCatching { repo.refreshBlocked() }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings", fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    if (onBack != null) {
                        IconButton(onClick = onBack) {
                            Icon(QtwoIcons.back, contentDescription = "Back")
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
        bottomBar = bottomBar,
    ) { padding ->
        Box(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The column is capped at 600 dp and centred by the surrounding Box on wide screens.
            // Scroll is applied before padding, so the padding scrolls along with the rows.
            Column(
                modifier = Modifier
                    .widthIn(max = 600.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .testTag("settings-list"),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The header and blocked section exist only while signed in; with no account the
                // screen starts at the support group.
                account?.let { acc ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        InitialAvatar(acc.addr, 64.dp)
                        Spacer(Modifier.width(14.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text("Signed in as", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                            Text(displayName(acc.addr), fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            AddressLine(acc.addr, fontSize = 14)
                        }
                    }

                    // ---- Blocked people
                    Group {
                        // The domain row appears only when a handler is supplied, and it sits
                        // inside the blocked group followed by its own divider.
                        if (onUseDomain != null) {
                            SettingsRow(
                                icon = QtwoIcons.language,
                                title = "Use your own domain",
                                subtitle = "Chat as you@yourcompany.com",
                                onClick = onUseDomain,
                                tag = "use-domain",
                            )
                            RowDivider()
                        }
                        // This row has no onClick, so it is a static heading with no chevron and
                        // no click handling.
                        SettingsRow(
                            icon = QtwoIcons.block,
                            title = "Blocked people",
                            subtitle = if (blocked.isEmpty()) "Nobody. Block someone from a chat's menu." else "${blocked.size} blocked",
                        )
                        // Addresses are sorted on each recomposition so the order does not depend
                        // on the set's order. The 52 dp start inset lines each address up with the
                        // title text above it (16 dp padding + 22 dp icon + 14 dp spacer).
                        blocked.sorted().forEach { addr ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(start = 52.dp, end = 4.dp)
                                    .testTag("blocked-row"),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Box(modifier = Modifier.weight(1f)) { AddressLine(addr, fontSize = 14) }
                                // Clears the previous error before launching. The callback stores
                                // any new message, and the shared error line below shows whichever
                                // unblock failed last.
                                TextButton(onClick = {
                                    safetyError = null
                                    scope.launch { unblockAddress(repo, addr) { safetyError = it } }
                                }) { Text("Unblock") }
                            }
                        }
                        safetyError?.let {
                            Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) { ErrorText(it) }
                        }
                    }
                }

                // ---- Help and support
                Group {
                    SettingsRow(QtwoIcons.help, "Help and support", null,
                        onClick = { openUri(uriHandler, "https://messenger.example/support/") }, tag = "support")
                    RowDivider()
                    SettingsRow(QtwoIcons.description, "Terms of Use", null,
                        onClick = { openUri(uriHandler, "https://messenger.example/terms/") }, tag = "terms")
                    RowDivider()
                    SettingsRow(QtwoIcons.lock, "Privacy Policy", null,
                        onClick = { openUri(uriHandler, "https://messenger.example/privacy/") }, tag = "privacy")
                }

                // ---- Account actions
                account?.let { acc ->
                    Group {
                        // Signs out immediately with no confirmation; once the account becomes
                        // null, this group and the header disappear.
                        SettingsRow(QtwoIcons.logout, "Sign out", null,
                            onClick = { repo.signOut() }, tag = "sign-out")
                        RowDivider()
                        // Deleting needs a connection, so the row is disabled offline.
                        val connected = conn is ConnState.Online
                        // Offline, enabled is false, so SettingsRow drops the click handler and
                        // mutes the title even though danger is set.
                        SettingsRow(
                            icon = QtwoIcons.delete,
                            title = "Delete account",
                            subtitle = if (connected) "Deletes your address, messages and agents"
                                else "Connect to the internet to delete your account",
                            danger = true,
                            enabled = connected,
                            onClick = { deleting = true },
                            tag = "delete-account",
                        )
                    }
                    // The dialog is composed inside the account block, so it also vanishes if the
                    // account goes away while it is open.
                    if (deleting) {
                        DeleteAccountDialog(
                            repo = repo,
                            addr = acc.addr,
                            onDismiss = { deleting = false },
                        )
                    }
                }

                // ---- Developer options (after 7 taps on the version, or off the default server)
                if (devOptions) {
                    // DeveloperOptions keeps its own remembered field state, which is lost when
                    // devOptions turns false and the section leaves composition.
                    DeveloperOptions(repo = repo)
                }

                // Version label: tapping seven times reveals Developer options.
                Text(
                    text = "Messenger ${repo.config.versionName} (build ${repo.config.buildNumber})",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { versionTaps++ }
                        .padding(vertical = 12.dp)
                        .testTag("version"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
            }
        }
    }
}

/** A rounded "group" surface holding a vertical stack of rows. */
@Composable
private fun Group(content: @Composable ColumnScope.() -> Unit) {
    // Clip comes before background so the fill takes the rounded 16 dp corners; rows passed in as
    // content stack with no spacing.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        content = content,
    )
}

/**
 * This is the thin separator between rows in a Group, inset 52 dp so it starts under the row text
 * rather than the icon column.
 */
@Composable
private fun RowDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = 52.dp),
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f),
    )
}

/** One label/icon row inside a [Group]. */
@Composable
private fun SettingsRow(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    subtitle: String? = null,
    danger: Boolean = false,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    tag: String? = null,
) {
    // Disabled takes priority over danger: the offline delete row gets the muted colour, and only
    // an enabled danger row turns the title to the error colour.
    val accent = when {
        !enabled -> MaterialTheme.colorScheme.onSurfaceVariant
        danger -> MaterialTheme.colorScheme.error
        else -> MaterialTheme.colorScheme.onSurface
    }
    // Click and test tag are applied before padding, so the whole padded row, at least 52 dp tall,
    // is the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .then(if (onClick != null && enabled) Modifier.clickable { onClick() } else Modifier)
            .then(if (tag != null) Modifier.testTag(tag) else Modifier)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon uses the accent only for an enabled danger row; every other row, including
        // disabled danger rows, keeps the primary tint.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = if (danger && enabled) accent else MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = accent, fontSize = 16.sp)
            if (subtitle != null) {
                Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
        }
        // The chevron needs a click handler and is never drawn on danger rows, so the delete row
        // and the static blocked heading show none.
        if (onClick != null && !danger) {
            Icon(
                imageVector = QtwoIcons.chevronRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Developer options: the server address, a plain-TCP switch for local servers
 * in builds that allow it, and save / reset buttons.
 */
@Composable
private fun DeveloperOptions(repo: ChatRepository) {
    // Field values are seeded once from the current server and are not re-synced, so later
    // emissions of the server flow don't overwrite what is being typed.
    val server by repo.server.collectAsStateCompat()
    var host by remember { mutableStateOf(server.display) }
    var tls by remember { mutableStateOf(server.tls) }
    // Any edit clears saved, so the confirmation shows only while the fields match what was last
    // written.
    var saved by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxWidth().testTag("dev-options"),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SectionLabel("Developer options")
        // Input is trimmed on every keystroke, so leading and trailing spaces can't stay in the
        // host string.
        OutlinedTextField(
            value = host,
            onValueChange = { host = it.trim(); saved = false },
            label = { Text("Server (host:port)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Plain-TCP toggle for a local server, only in builds that allow it.
        if (repo.config.allowLocalPlaintext) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Plain TCP for a local server",
                    modifier = Modifier.weight(1f),
                    fontSize = 14.sp,
                )
                // Checked means plaintext, the inverse of tls. The switch is enabled only when
                // ServerSettings.plaintextAllowed accepts the host parsed from the current text.
                Switch(
                    checked = !tls,
                    onCheckedChange = { plaintext -> tls = !plaintext; saved = false },
                    enabled = app.qtwo.state.ServerSettings.plaintextAllowed(
                        app.qtwo.state.ServerSettings.parse(host, tls).host, repo.config,
                    ),
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Parses the typed host with the chosen flag, then forces TLS back on unless plaintext
            // is allowed for that host. Example: with tls false, an allowed host saves plaintext,
            // while a disallowed host saves tls true.
            Button(onClick = {
                val s = app.qtwo.state.ServerSettings.parse(host, tls)
                // Plaintext only where the server settings allow it; otherwise TLS.
                repo.saveServer(s.copy(tls = tls || !app.qtwo.state.ServerSettings.plaintextAllowed(s.host, repo.config)))
                saved = true
            }) { Text("Save") }
            // Resets both the fields and the stored server to a default ServerSettings, so the
            // form and repository agree without another Save.
            OutlinedButton(onClick = {
                val default = app.qtwo.state.ServerSettings()
                host = default.display; tls = true; repo.saveServer(default); saved = true
            }) { Text("Reset") }
            if (saved) Text("Saved", color = teal, fontSize = 13.sp)
        }
    }
}

/** Open an external link, ignoring any failure to open it. */
private fun openUri(uri: UriHandler, url: String) {
    // Any exception from the handler, such as having no app to open the link, is discarded, and
    // the tap simply does nothing.
    runCatching { uri.openUri(url) }
}
