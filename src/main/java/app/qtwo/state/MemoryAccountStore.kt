/*
 * Keeps the account in memory only; clear sets it to null and load then returns null.
 */
package app.qtwo.state

import java.security.SecureRandom

/**
 * In-memory [AccountStore]. The proof key lives for the process lifetime.
 */
class MemoryAccountStore(var account: Account? = null) : AccountStore {
    /**
     * Built on first use: 64 random hex characters, identical on every later call.
     */
    private val key: String by lazy {
        val random = SecureRandom()
        (1..64).map { "0123456789abcdef"[random.nextInt(16)] }.joinToString("")
    }

    override fun load(): Account? = account

    override fun save(account: Account) {
        this.account = account
    }

    override fun clear() {
        account = null
    }

    override fun proofKey(): String = key
}
