package com.solvirio.core

/** One line of `tx ls`, in its order. */
data class RemoteSessionInfo(
    val name: String,
    val createdEpochSec: Long,
    val activityEpochSec: Long,
    /** Clients attached right now, on any device. */
    val clients: Int,
    /** The active pane's current command. */
    val command: String,
    val windows: Int,
    /** The active pane's title; may hold tabs. */
    val title: String,
)
