/*
 * Storage contract for server settings and for conversation id sets keyed by address.
 */
package app.qtwo.state

interface SettingsStore {
    fun server(): ServerSettings
    fun saveServer(s: ServerSettings)

    fun conversations(addr: String): Set<String>
    fun saveConversations(addr: String, ids: Set<String>)
}
