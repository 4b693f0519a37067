package app.qtwo.protocol

import java.io.IOException

/**
 * An I/O failure tagged with the kind of network error behind it.
 *
 * @property kind the [NetError] behind [message], so callers can branch on it rather than on
 *   the wording.
 */
class NetworkException(
    val kind: NetError,
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
