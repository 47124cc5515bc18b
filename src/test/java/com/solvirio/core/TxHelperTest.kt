package com.solvirio.core

import com.solvirio.core.RemoteTerminal.State
import com.solvirio.eventually
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** tx.sh on the local server, driven through HostConnection on a tmux socket of its own. */
class TxHelperTest {
    private val socket = "txtest-core"
    private val opened = mutableListOf<HostConnection>()
    private fun conn() = HostConnection(localSpec(), TestEnv(socket)).also { opened += it }
    private val name = "c" + System.nanoTime().toString(36)

    private class Rec : RemoteTerminal.Listener {
        val out = StringBuffer()
        val states = CopyOnWriteArrayList<State>()
        override fun onOutput(data: ByteArray, offset: Int, length: Int) { out.append(String(data, offset, length)) }
        override fun onState(terminal: RemoteTerminal, state: State, detail: String?) { states += state }
    }

    /** Waits for the first drawing too: LIVE comes when the channel opens, before tmux attached. */
    private fun open(c: HostConnection, rec: Rec = Rec()) = c.openTerminal(name, null, "tag", 80, 24, rec)
        .also { t -> eventually(robolectric = false) { t.state == State.LIVE && rec.out.isNotEmpty() } }

    private fun RemoteTerminal.type(s: String) = write("$s\r".toByteArray())

    @After fun cleanUp() {
        runCatching { opened[0].exec("tmux -L $socket kill-server") }
        opened.forEach(HostConnection::shutdown)
    }

    @Test fun helperInstalledAndSessionListedShowsOutputHistoryAndKill() {
        val c = conn()
        assertEquals("4\n", c.exec("sh ~/.solvirio/bin/tx version").stdout)
        val rec = Rec()
        val t = open(c, rec)
        // The shell computes 42, so the typed line's own echo cannot match.
        t.type("echo marker-\$((6*7))")
        eventually(robolectric = false) { rec.out.contains("marker-42") }
        assertTrue(c.listSessions().any { it.name == name })
        assertTrue(c.history(name, 100).contains("marker-42"))
        c.killSession(name)
        assertTrue(c.listSessions().none { it.name == name })
    }

    @Test fun secondAttachDetachesFirstAndExitEndsSession() {
        val first = open(conn())
        val second = open(conn())
        eventually(robolectric = false) { first.state == State.DETACHED }
        second.type("exit")
        // This detail comes only from exit status 101, the session's own end.
        eventually(robolectric = false) { second.detail == "The session ended. Tap to start it again." }
    }

    @Test fun killedTmuxServerReconnectsAndRestoresSession() {
        val c = conn()
        val rec = Rec()
        val t = open(c, rec)
        c.exec("tmux -L $socket kill-server")
        eventually(robolectric = false) { State.RECONNECTING in rec.states && t.state == State.LIVE }
        // LIVE again comes before tmux has made the session anew.
        eventually(robolectric = false) { c.listSessions().any { it.name == name } }
    }
}
