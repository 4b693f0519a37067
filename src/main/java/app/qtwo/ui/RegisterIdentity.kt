/*
 * Registers the current address and stores the resulting proof in shared state.
 */
package app.qtwo.ui

import androidx.compose.runtime.MutableState

import app.qtwo.protocol.Protocol
import app.qtwo.state.ChatRepository

internal suspend fun registerIdentity(
    repo: ChatRepository,
    addr: MutableState<String>,
    proof: MutableState<Protocol.Proof?>,
) {
    // The proof is replaced by whatever the repository returns, which may be null.
    proof.value = repo.register(addr.value)
}
