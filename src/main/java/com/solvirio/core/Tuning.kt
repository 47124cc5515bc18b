package com.solvirio.core

/**
 * Every transport knob in one place.
 */
data class Tuning(
    /** TCP + SSH banner timeout per host attempt. */
    val connectTimeoutMs: Int = 10_000,
    /** SSH keepalive interval, milliseconds. */
    val keepAliveMs: Int = 5_000,
    /** Consecutive missed keepalives before the link is declared dead. */
    val keepAliveMax: Int = 2,
    /** Cap on concurrently open terminals on one link. */
    val maxTerminalsPerLink: Int = 8,
    val inputHoldMs: Long = 20_000,
    val inputHoldBytes: Int = 4_096,
    /** Reconnect backoff schedule in ms. */
    val backoffMs: List<Long> = listOf(0, 500, 1_000, 2_000, 4_000, 8_000, 10_000),
    /** Idle time after which the link may be torn down. */
    val idleLinkMs: Long = 120_000,
)
