package com.solvirio.core

/**
 * Generates the exact commands that drive the remote `~/.solvirio/bin/tx` helper. The helper
 * script itself is the bundled `tx.sh` resource.
 */
object TxHelper {
    /** Must match `TX_VERSION=` in tx.sh; checked when the script is loaded. */
    const val VERSION = "4"
    /**
     * The backslash keeps Kotlin from templating; the remote shell expands $HOME, so this path is
     * only ever placed inside double quotes.
     */
    private const val PATH = "\$HOME/.solvirio/bin/tx"

    /** Allowed session names. */
    val NAME = Regex("[A-Za-z0-9_-]{1,48}")

    /** The bundled helper source, loaded lazily. */
    val script: ByteArray by lazy {
        val bytes = TxHelper::class.java.getResourceAsStream("tx.sh")?.use { it.readBytes() }
            ?: error("tx.sh is missing from the build")
        // The version line must sit between two newlines, so it cannot be the file's first line,
        // and TX_VERSION=40 does not match version 4.
        val declared = String(bytes).contains("\nTX_VERSION=$VERSION\n")
        check(declared) { "tx.sh and TxHelper.VERSION disagree" }
        bytes
    }

    /** Reports the installed helper version (`TXV=`) and whether tmux exists (`TMUX=`). */
    val PROBE = "exec sh -c " + shellQuote(
        "v=\$(sh \"$PATH\" version 2>/dev/null); echo \"TXV=\$v\"; " +
            "if command -v tmux >/dev/null 2>&1; then echo TMUX=1; else echo TMUX=0; fi"
    )

    /** Installs the helper from stdin; prints TXOK on success. */
    val INSTALL = "exec sh -c " + shellQuote(
        "umask 077; mkdir -p \"\$HOME/.solvirio/bin\" && cat > \"$PATH.new\" && chmod 700 \"$PATH.new\" " +
            "&& mv -f \"$PATH.new\" \"$PATH\" && echo TXOK"
    )

    /** A full helper invocation; TX_SOCKET is only set for a non-default socket. */
    fun command(socket: String, vararg args: String): String = buildString {
        // The default socket gets no prefix, so its commands carry no TX_SOCKET assignment.
        if (socket != "solvirio") append("TX_SOCKET=").append(shellQuote(socket)).append(' ')
        append("exec sh \"")
        append(PATH)
        append('"')
        for (a in args) append(' ').append(shellQuote(a))
    }

    /**
     * The interactive command for a terminal.
     */
    fun attach(socket: String, t: RemoteTerminal): String {
        val start = t.startCommand ?: ""
        val resume = t.resumeCommand ?: ""
        // A resume command is passed only alongside a non-blank start command; on its own it is
        // dropped.
        val args = when {
            start.isBlank() -> arrayOf("attach", t.name)
            resume.isBlank() -> arrayOf("attach", t.name, start)
            else -> arrayOf("attach", t.name, start, resume)
        }
        return "TX_COLS=${t.cols} TX_ROWS=${t.rows} TX_TAG=${shellQuote(t.tag)} ${command(socket, *args)}"
    }

    /** Parse `list` stdout, newest activity first; malformed lines are skipped. */
    fun parseList(stdout: String): List<RemoteSessionInfo> = stdout.lineSequence()
        .filter { it.isNotBlank() }
        .mapNotNull { line ->
            val p = line.split('\t', limit = 7)
            // With limit 7, tabs stay inside the seventh field. A line with fewer than six fields
            // is skipped, and a missing seventh field becomes empty.
            if (p.size < 6) return@mapNotNull null
            // Numeric fields that fail to parse become 0 instead of dropping the line.
            RemoteSessionInfo(
                p[0],
                p[1].toLongOrNull() ?: 0L,
                p[2].toLongOrNull() ?: 0L,
                p[3].toIntOrNull() ?: 0,
                p[4],
                p[5].toIntOrNull() ?: 0,
                p.getOrElse(6) { "" },
            )
        }
        .sortedByDescending { it.activityEpochSec }
        .toList()
}
