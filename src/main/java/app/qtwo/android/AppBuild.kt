/*
 * Holds one published build's number, version, size, SHA-256 digest, URL and notes.
 */
package app.qtwo.android

data class AppBuild(val build: Int, val version: String, val size: Long, val sha256: String, val url: String, val notes: String)
