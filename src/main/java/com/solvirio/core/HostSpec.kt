/*
 * Holds one host's connection settings and derives its lookup key and display label.
 */
package com.solvirio.core

/**
 * Everything needed to open one connection.
 */
data class HostSpec(
    val id: String,
    val host: String,
    val port: Int = 22,
    val user: String,
    val password: String? = null,
    val privateKey: String? = null,
    val keyPassphrase: String? = null,
    val compression: Boolean = true,
) {
    val hostPort get() = "$host:$port"
    /**
     * Port 22 is omitted: u, h, 2222 gives u@h:2222.
     */
    val label get() = "$user@$host" + if (port == 22) "" else ":$port"
}
