/*
 * Lifecycle states of a connection, each carrying the data known in that phase.
 */
package app.qtwo.protocol

sealed interface ConnState {
    data object Idle : ConnState
    data class Connecting(val endpoint: Endpoint, val attempt: Int) : ConnState
    /**
     * A failed attempt, with a retry pending after retryInMs.
     */
    data class Waiting(val error: String, val retryInMs: Long, val attempt: Int) : ConnState
    data class Online(val endpoint: Endpoint, val hello: Protocol.Hello) : ConnState

    data class AuthFailed(val error: String) : ConnState
}
