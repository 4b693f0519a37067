/*
 * Agent hosting: the server runs one of my agents on a model provider. Reply texts (after OK):
 *   HOST OFFER                 -> `offer <provider>[+key] ...`   (`+key`: the provider needs an API key)
 *   HOST <agent>, HOST SET ... -> `host <agent> <provider>`     (HOST <agent> answers ERR 404 when not hosted)
 */
package app.qtwo.protocol

object Host {
    /** A provider an agent can run on; [needsKey] when the user must supply an API key. */
    data class Provider(val id: String, val needsKey: Boolean)

    /** The providers the server offers. */
    data class Offer(val providers: List<Provider>)

    /** A hosted [agent] and the [provider] it runs on. */
    data class Info(val agent: String, val provider: String)

    fun parseOffer(text: String): Offer? {
        val p = text.split(' ').filter { it.isNotEmpty() }
        if (p.firstOrNull() != "offer") return null
        return Offer(p.drop(1).map { Provider(it.removeSuffix("+key"), it.endsWith("+key")) })
    }

    fun parseInfo(text: String): Info? =
        Regex("""^host (\S+) (\S+)""").find(text)?.let { Info(it.groupValues[1], it.groupValues[2]) }
}
