package com.solvirio.app.session

import android.os.Handler
import android.os.Looper
import com.solvirio.app.data.TabRecord
import com.solvirio.core.RemoteTerminal
import com.termux.terminal.TerminalSession

/** One open tab: a local terminal session fed by, and typing into, one remote terminal. */
class Tab(val record: TabRecord, private val manager: SessionManager) : RemoteTerminal.Listener {

    val id: String get() = record.id
    val hostId: String get() = record.hostId
    val sessionName: String get() = record.session

    /** What the tab strip and the server list show. */
    val title: String get() = sessionName

    /** Set by SessionManager.createTab right after the session is made. */
    lateinit var remote: RemoteTerminal

    /** Output arrived while the tab was not on screen. */
    @Volatile var unread = false
    /** A bell or desktop notification arrived while the tab was not on screen. */
    @Volatile var attention = false
    /** remote.reconnects already announced on screen. */
    var announcedReconnects = 0

    private val main = Handler(Looper.getMainLooper())

    /** The terminal on this side: what it writes goes to the server, and so does its size. */
    val session = TerminalSession(manager, object : TerminalSession.Output {
        override fun write(data: ByteArray, offset: Int, length: Int) = remote.write(data, offset, length)

        override fun resize(columns: Int, rows: Int, cellWidth: Int, cellHeight: Int) {
            remote.resize(columns, rows, columns * cellWidth, rows * cellHeight)
            manager.rememberSize(columns, rows, cellWidth, cellHeight)
        }
    })

    override fun onOutput(data: ByteArray, offset: Int, length: Int) {
        // Arrives on a network thread whose buffer is reused after we return; the emulator lives
        // on the main thread.
        val copy = data.copyOfRange(offset, offset + length)
        main.post { session.append(copy, copy.size) }
    }

    override fun onNewStream() = manager.scheduleResync(this)

    override fun onState(terminal: RemoteTerminal, state: RemoteTerminal.State, detail: String?) =
        manager.onTabState(this)
}
