/*
 * Builds the screen shown while no account exists. The pug and the wordmark head one scrollable
 * column, and a row of choices below them picks one way in: sign up by e-mail with a handle, sign
 * in with an address and its token (signInSubmit), link this device with a claim code
 * (linkCodeSubmit), or create an address on one's own domain (OwnDomainSetup, shared with
 * UseDomainScreen). Every way ends with the repository storing an account, which makes App switch
 * to Home, so nothing here navigates by itself. A text button at the bottom opens Settings.
 */
package app.qtwo.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.qtwo.protocol.Protocol
import app.qtwo.state.ChatRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** The ways in, by their test-tag suffix and label; e-mail sign-up comes first for new users. */
private val MODES = listOf("email" to "Sign up", "signin" to "Sign in", "link" to "Link device", "domain" to "Own domain")

/** Sign-in screen: sign up, sign in, link a device or use an own domain; a link to Settings. */
@Composable
fun LoginScreen(repo: ChatRepository, onOpenSettings: () -> Unit) {
    val scope = rememberCoroutineScope()
    var mode by rememberSaveable { mutableStateOf(MODES[0].first) }
    // Signing in and linking share the address field.
    val addr = remember { mutableStateOf("") }
    val token = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier
                .widthIn(max = 600.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 32.dp)
                .testTag("login"),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            PugAvatar(96.dp)
            Wordmark()
            Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                for ((m, label) in MODES) {
                    TextButton(onClick = { mode = m; error.value = null }, modifier = Modifier.testTag("mode-$m")) {
                        Text(label, fontWeight = if (mode == m) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }
            when (mode) {
                "signin" -> {
                    AddressField(addr, "signin-addr")
                    OutlinedTextField(
                        value = token.value,
                        onValueChange = { token.value = it.trim() },
                        label = { Text("Token") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth().testTag("signin-token"),
                    )
                    Button(
                        onClick = {
                            busy.value = true; error.value = null
                            scope.launch { signInSubmit(repo, addr, token, error, busy) }
                        },
                        enabled = !busy.value && addr.value.isNotBlank() && token.value.isNotBlank(),
                        modifier = Modifier.fillMaxWidth().height(48.dp).testTag("signin-submit"),
                    ) { Text("Sign in") }
                }
                "link" -> {
                    AddressField(addr, "link-addr")
                    OutlinedTextField(
                        value = code.value,
                        onValueChange = { code.value = it },
                        label = { Text("Code from your other device") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("link-code"),
                    )
                    Button(
                        onClick = {
                            busy.value = true; error.value = null
                            // The stored account itself opens Home, so success needs no callback.
                            scope.launch { linkCodeSubmit(repo, {}, addr, code, error, busy) }
                        },
                        enabled = !busy.value && addr.value.isNotBlank() && code.value.isNotBlank(),
                        modifier = Modifier.fillMaxWidth().height(48.dp).testTag("link-submit"),
                    ) { Text("Link this device") }
                }
                "domain" -> OwnDomainSetup(repo = repo, domain = "", onSignedIn = {})
                else -> EmailSignUp(repo, error, busy)
            }
            error.value?.let { ErrorText(it) }
            TextButton(onClick = onOpenSettings, modifier = Modifier.testTag("open-settings")) { Text("Settings") }
        }
    }
}

/** The address field of signing in and linking, trimmed as it is typed. */
@Composable
private fun AddressField(addr: MutableState<String>, tag: String) {
    OutlinedTextField(
        value = addr.value,
        onValueChange = { addr.value = it.trim() },
        label = { Text("Your address") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag(tag),
    )
}

/**
 * Sign-up by e-mail: an address, a handle (suggested from the address until typed by hand and
 * checked with the server as it is typed), the terms, then the code the server mails.
 */
@Composable
private fun EmailSignUp(repo: ChatRepository, error: MutableState<String?>, busy: MutableState<Boolean>) {
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var handle by remember { mutableStateOf("") }
    var handleTyped by remember { mutableStateOf(false) }
    var handleNote by remember { mutableStateOf<String?>(null) }
    var agreed by remember { mutableStateOf(false) }
    var codeSent by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }

    // Runs one step with busy set; a failure becomes the error line.
    fun step(block: suspend () -> Unit) {
        busy.value = true; error.value = null
        scope.launch {
            try { block() } catch (e: Exception) { error.value = friendlyError(e) } finally { busy.value = false }
        }
    }

    // Asks about the handle once typing pauses; a newer handle cancels the older question.
    LaunchedEffect(handle) {
        handleNote = null
        if (handle.isBlank()) return@LaunchedEffect
        delay(500)
        val r = runCatching { repo.checkHandle(handle) }
        ensureActive()
        handleNote = r.fold({ "$it is available" }, { friendlyError(it) })
    }

    OutlinedTextField(
        value = email,
        onValueChange = {
            email = it.trim()
            if (!handleTyped && Protocol.isEmail(email)) handle = Protocol.suggestHandle(email)
        },
        label = { Text("E-mail") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("email-addr"),
    )
    OutlinedTextField(
        value = handle,
        onValueChange = { handle = it.trim(); handleTyped = true },
        label = { Text("Handle") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("email-handle"),
    )
    handleNote?.let {
        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, modifier = Modifier.testTag("handle-note"))
    }
    TermsAgreement(checked = agreed, onChange = { agreed = it })
    Button(
        onClick = { step { repo.sendEmailCode(email, handle); codeSent = true } },
        enabled = !busy.value && agreed && Protocol.isEmail(email) && handle.isNotBlank(),
        modifier = Modifier.fillMaxWidth().height(48.dp).testTag("email-send"),
    ) { Text(if (codeSent) "Send the code again" else "Send me a code") }
    if (codeSent) {
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.trim() },
            label = { Text("Code from the e-mail") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("email-code"),
        )
        Button(
            onClick = { step { repo.confirmEmailCode(email, code) } },
            enabled = !busy.value && code.isNotBlank(),
            modifier = Modifier.fillMaxWidth().height(48.dp).testTag("email-confirm"),
        ) { Text("Create my address") }
    }
}
