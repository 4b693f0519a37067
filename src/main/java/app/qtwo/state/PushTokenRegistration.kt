package app.qtwo.state

import app.qtwo.protocol.ChatSession

import kotlinx.coroutines.CoroutineScope

// Registers the push token over the session; a failure is caught and dropped.
internal class PushTokenRegistration(private val session: ChatSession, private val token: PushToken) { suspend operator fun invoke(scope: CoroutineScope) { runCatching { session.call { client -> SetPushTokenCall(token)(client) } } } }
