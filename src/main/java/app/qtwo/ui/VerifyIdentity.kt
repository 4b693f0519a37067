/*
 * Verifies the address through the repository and passes the result to found with the sign-in
 * callbacks and state.
 */
package app.qtwo.ui

import androidx.compose.runtime.MutableState

import app.qtwo.state.ChatRepository

internal suspend fun verifyIdentity(
    repo: ChatRepository,
    addr: MutableState<String>,
    alias: String,
    onSignedIn: () -> Unit,
    opened: MutableState<Boolean>,
    token: MutableState<String>,
) = found(repo, alias, onSignedIn, opened, token, repo.verify(addr.value))
