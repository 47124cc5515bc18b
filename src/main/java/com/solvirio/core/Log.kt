package com.solvirio.core

enum class Level { ERROR, WARN, INFO, DEBUG }

/** Where the transport writes its diagnostics; the app keeps them for the connection log. */
fun interface Log {
    fun log(level: Level, msg: String)
}
