/*
 * Keeps server settings and per-address conversation id sets in private SharedPreferences, writing
 * asynchronously through apply.
 */
package app.qtwo.state

import android.content.Context
import android.content.SharedPreferences

class AndroidSettingsStore(context: Context) : SettingsStore {
    private val prefs = context.getSharedPreferences("qtwo_settings", Context.MODE_PRIVATE)

    /**
     * A missing host falls back to "chat.example" and a missing tls to true, while an absent port
     * passes null so storedPort chooses the value instead of 0.
     */
    override fun server() = ServerSettings(
        host = prefs.getString("host", null) ?: "chat.example",
        port = ServerSettings.storedPort(
            if (prefs.contains("port")) prefs.getInt("port", 0) else null
        ),
        tls = prefs.getBoolean("tls", true),
    )

    override fun saveServer(s: ServerSettings) {
        // The host is trimmed before saving, so server reads return it without surrounding spaces.
        prefs.edit()
            .putString("host", s.host.trim())
            .putInt("port", s.port)
            .putBoolean("tls", s.tls)
            .apply()
    }

    override fun conversations(addr: String): Set<String> =
        prefs.getStringSet("convos:$addr", emptySet())!!.toSet()

    override fun saveConversations(addr: String, ids: Set<String>) {
        prefs.edit().putStringSet("convos:$addr", ids).apply()
    }
}
