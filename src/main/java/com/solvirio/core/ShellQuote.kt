package com.solvirio.core

/**
 * POSIX single quotes: inside them nothing is special, so each ' is closed, escaped and
 * reopened. Any string, newlines included, reaches the remote shell unchanged.
 */
fun shellQuote(s: String): String = "'" + s.replace("'", "'\\''") + "'"
