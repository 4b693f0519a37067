package app.qtwo.state

/**
 * Push registration input.
 */
data class PushToken(val platform: String, val appId: String, val token: String)
