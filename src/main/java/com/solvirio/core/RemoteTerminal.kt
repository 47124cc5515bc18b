package com.solvirio.core

import com.jcraft.jsch.ChannelExec
import java.io.ByteArrayOutputStream
import java.io.OutputStream

/**
 * One remote terminal session on a [HostConnection], as the app sees it.
 */
class RemoteTerminal internal constructor(
    val host: HostConnection,
    val name: String,
    val startCommand: String?,
    val resumeCommand: String?,
    val tag: String,
    internal val listener: Listener,
) {
    enum class State { CONNECTING, LIVE, RECONNECTING, DETACHED, ENDED, FAILED, CLOSED }

    @Volatile var state: State = State.CONNECTING
        private set

    /** Why it is in that state. */
    @Volatile var detail: String? = null
        private set

    @Volatile var cols: Int = 80
        internal set
    @Volatile var rows: Int = 24
        internal set
    /** Pixel size of the terminal view, if known. Zero until reported. */
    @Volatile var widthPx: Int = 0
        internal set
    @Volatile var heightPx: Int = 0
        internal set
    @Volatile internal var channel: ChannelExec? = null
    @Volatile internal var input: OutputStream? = null
    @Volatile internal var holdInput: Boolean = false

    /** Which SSH transport the session is riding right now; null without a link. */
    val network: String? get() = link?.network

    @Volatile internal var link: SshLink? = null

    /**
     * Tells streams apart: bumped on every stream change, so output from a stream whose
     * generation is no longer current can be dropped.
     */
    @Volatile internal var generation: Int = 0

    /** Time of the last output received. */
    @Volatile var lastOutputAt: Long = 0
        internal set

    /** Input held while the connection is down, per terminal, bounded by the cap given to [hold]. */
    private val held = ByteArrayOutputStream()
    private var heldSince = 0L
    private var heldDropped = false

    @Volatile var reconnects: Int = 0
        private set
    /** Duration of the most recent outage. */
    @Volatile var lastOutageMs: Long = 0
        private set
    private var downSince = 0L

    /** Stream generation waiting for output; -1 when none. */
    @Volatile internal var awaitingOutputGen = -1

    /** Times of recent attaches. */
    internal val recentAttaches = ArrayList<Long>()

    val isActive: Boolean get() = state == State.LIVE || state == State.CONNECTING || state == State.RECONNECTING

    /** Send a terminal reply right away, past the hold buffer. */
    fun writeReply(data: ByteArray, offset: Int = 0, length: Int = data.size) {
        if (length <= 0 || state == State.CLOSED) return
        host.send(this, data.copyOfRange(offset, offset + length), reply = true)
    }

    fun write(data: ByteArray, offset: Int = 0, length: Int = data.size) {
        if (length <= 0 || state == State.CLOSED) return
        // The range is copied, so the caller may reuse its buffer once this returns.
        host.send(this, data.copyOfRange(offset, offset + length))
    }

    fun resize(cols: Int, rows: Int, widthPx: Int, heightPx: Int) {
        if (cols <= 0 || rows <= 0) return
        // An unchanged size returns early, so the host is not asked to resize again.
        if (cols == this.cols && rows == this.rows && widthPx == this.widthPx && heightPx == this.heightPx) return
        this.cols = cols; this.rows = rows; this.widthPx = widthPx; this.heightPx = heightPx
        host.resize(this)
    }

    fun reattach() = host.reattach(this)

    /** Close the terminal, optionally ending the remote session too. */
    fun close(killSession: Boolean = false) = host.closeTerminal(this, killSession)

    internal fun setState(s: State, d: String?) {
        val now = System.currentTimeMillis()
        // An outage is timed only when a live session drops. RECONNECTING reached from another
        // state leaves downSince at zero.
        if (s == State.RECONNECTING && state == State.LIVE) {
            downSince = now
        }
        // A return to LIVE after a timed outage records its length and counts one reconnect. A
        // zero downSince means no outage is open.
        if (s == State.LIVE && downSince > 0L) {
            lastOutageMs = now - downSince
            downSince = 0
            reconnects++
        }
        state = s
        detail = d
        listener.onState(this, s, d)
    }

    internal fun beginStream(): Int {
        generation++
        return generation
    }

    /** Close the current stream and bump the generation so its frames are dropped. */
    internal fun endStream(): ChannelExec? {
        // The bump makes frames still arriving from the old stream stale. The caller gets the
        // channel back to close.
        generation++
        val c = channel
        channel = null
        input = null
        return c
    }

    // ---- held input ---------------------------------------------------------------

    @Synchronized
    internal fun hold(bytes: ByteArray, max: Int) {
        // The hold time is stamped on the first byte into an empty buffer, so age runs from the
        // oldest held input.
        if (held.size() == 0) heldSince = System.currentTimeMillis()
        // A chunk that would pass the cap is dropped whole, never cut, and the flag is reported
        // later by takeHeld.
        if (held.size() + bytes.size > max) { heldDropped = true; return }
        held.write(bytes)
    }

    /** The held bytes, if they are still young enough to deliver. */
    @Synchronized
    internal fun takeHeld(windowMs: Long): Pair<ByteArray?, String?> {
        // Held input has an age limit. Past windowMs it is thrown away with a note, and the buffer
        // is still reset. With a 30000 ms window and 45000 ms age, the note reads "45s ago".
        if (held.size() == 0) return null to null
        val age = System.currentTimeMillis() - heldSince
        val data = held.toByteArray()
        val wasDropped = heldDropped
        held.reset(); heldDropped = false
        return if (age > windowMs)
            null to "discarded ${data.size} bytes typed ${age / 1000}s ago while offline"
        else if (wasDropped)
            data to "sent ${data.size} held bytes; more was typed than could be held"
        else data to null
    }

    interface Listener {
        fun onOutput(data: ByteArray, offset: Int, length: Int)
        /** A new stream attached. */
        fun onNewStream() {}
        fun onState(terminal: RemoteTerminal, state: State, detail: String?)
    }

    override fun toString() = "'$name'"
}
