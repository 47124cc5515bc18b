package com.solvirio.core

import java.net.Socket

/**
 * Everything a connection needs from its environment, as one seam.
 */
interface ConnectionEnv {
    fun networkAvailable(): Boolean
    fun networkName(): String
    /** Opens a socket to [host]:[port] within [timeoutMs]. */
    fun openSocket(host: String, port: Int, timeoutMs: Int): Socket
    val log: Log
    /** Stored fingerprint for the host, or null if we have not seen this host before. */
    fun knownHostKey(hostPort: String): KnownKey?
    /** Persists [key] as the known key for [hostPort]. */
    fun saveHostKey(hostPort: String, key: KnownKey)
    /** Name of the helper socket; defaults to "solvirio". */
    val helperSocket: String get() = "solvirio"
    /** Asks whether to trust a host key seen for the first time. */
    fun confirmNewHostKey(hostPort: String, key: KnownKey): Boolean
}
