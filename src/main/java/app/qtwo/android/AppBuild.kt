/*
 * Holds one published build's number, version, size, SHA-256 digest, URL and notes.
 */
package app.qtwo.android

import kotlinx.serialization.Serializable

@Serializable
data class AppBuild(val build: Int, val version: String, val size: Long, val sha256: String, val url: String, val notes: String)
