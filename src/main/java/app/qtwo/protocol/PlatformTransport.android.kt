/*
 * Supplies a SocketTransport built on the platform's default SSLContext and hostname verifier.
 */
package app.qtwo.protocol

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

fun platformTransport(): Transport =
    SocketTransport(
        context = SSLContext.getDefault(),
        hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier(),
    )
