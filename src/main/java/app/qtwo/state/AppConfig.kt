package app.qtwo.state

/** Version info and build flags for the app. */
data class AppConfig(
    val versionName: String,
    val buildNumber: String,
    val allowLocalPlaintext: Boolean,
)
