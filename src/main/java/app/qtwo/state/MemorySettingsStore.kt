/*
 * Keeps server settings and per-address conversation id sets in memory; an unknown address yields
 * an empty set.
 */
package app.qtwo.state

/**
 * In-memory [SettingsStore].
 */
class MemorySettingsStore(private var server: ServerSettings = ServerSettings()) : SettingsStore {
    private val convos = LinkedHashMap<String, Set<String>>()

    override fun server(): ServerSettings = server

    override fun saveServer(s: ServerSettings) {
        server = s
    }

    override fun conversations(addr: String): Set<String> = convos[addr] ?: emptySet()

    override fun saveConversations(addr: String, ids: Set<String>) {
        // toSet stores a new set, unaffected by later changes to the caller's set.
        convos[addr] = ids.toSet()
    }
}
