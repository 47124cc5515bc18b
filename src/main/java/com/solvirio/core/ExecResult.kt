package com.solvirio.core

/** What a one-shot command left behind: its exit status and its two outputs. */
data class ExecResult(val exitCode: Int, val stdout: String, val stderr: String)
