/*
 * One chat message as the server delivers it on a MSG line.
 */
package app.qtwo.protocol

/** Message [id] sent at [time] (epoch seconds) by [from] to [to], an address or a room. */
data class Message(val id: Long, val time: Long, val from: String, val to: String, val text: String)
