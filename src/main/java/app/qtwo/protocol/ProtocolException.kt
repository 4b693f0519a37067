package app.qtwo.protocol

import java.io.IOException

/**
 * Thrown when the server answers with `ERR`.
 *
 * @property code the `ERR <code>` carried by the reply.
 * @property text the reply's human-readable text.
 */
class ProtocolException(
    val code: Int,
    val text: String,
) : IOException("ERR $code $text")
