/*
 * Persists the account address and token in encrypted shared preferences and keeps a proof key
 * that is created once, then reused.
 */
package app.qtwo.state

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.SecureRandom

/**
 * EncryptedSharedPreferences-backed account store. The proof key is generated once and kept.
 */
class SecureStore(context: Context) : AccountStore {
    /**
     * Preference names are encrypted deterministically with AES-SIV so lookups by name still work;
     * values use AES-GCM.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "qtwo_secure",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    override fun load(): Account? {
        // Both addr and token must be present; a half-written pair loads as no account.
        val addr = prefs.getString("addr", null) ?: return null
        val token = prefs.getString("token", null) ?: return null
        return Account(addr, token)
    }

    override fun save(account: Account) {
        prefs.edit().putString("addr", account.addr).putString("token", account.token).apply()
    }

    override fun clear() {
        prefs.edit().remove("addr").remove("token").apply()
    }

    override fun proofKey(): String {
        // A stored key is returned unchanged; otherwise 32 random bytes become 64 hex characters
        // and are saved.
        prefs.getString("proof_key", null)?.let { return it }
        val b = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val hex = b.joinToString("") { "%02x".format(it) }
        prefs.edit().putString("proof_key", hex).apply()
        return hex
    }
}
