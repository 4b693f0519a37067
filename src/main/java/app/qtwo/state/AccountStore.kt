/*
 * Abstracts storage of one Account; load's nullable result allows none.
 */
package app.qtwo.state

/** Persists the registered account. */
interface AccountStore {
    fun load(): Account?
    fun clear()
    fun proofKey(): String
    fun save(account: Account)
}
