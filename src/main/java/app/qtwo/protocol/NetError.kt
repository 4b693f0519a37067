/*
 * The kinds of network failure a NetworkException carries.
 */
package app.qtwo.protocol

enum class NetError {
    /** No answer within the time allowed. */
    Timeout,
    /** The peer closed the connection. */
    Closed,
    /** The host name did not resolve. */
    UnknownHost,
    /** The TLS handshake or the certificate check failed. */
    Tls,
    /** Nothing listens at the address. */
    Refused,
    /** Any other I/O failure. */
    Io,
}
