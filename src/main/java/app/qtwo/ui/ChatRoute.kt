/*
 * Wraps a single chat id in a class that kotlinx.serialization can encode and decode.
 */
package app.qtwo.ui

import kotlinx.serialization.Serializable

@Serializable data class ChatRoute(val id: String)
