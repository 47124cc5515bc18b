/*
 * Keeps the open terminal tabs and one shared connection per host, and routes events between the
 * emulator, the remote terminals, the network monitor and the UI listeners. openTab and
 * restoreTabs build each tab from a TabRecord. Each tab gets a TerminalSession sized to the last
 * known grid and a remote terminal from its host's HostConnection. Tab changes are saved to Store
 * and announced to listeners and SessionService. Emulator callbacks are mapped back to their tab
 * by session identity. Scrollback rebuilds fetch history on a worker thread and apply it on the
 * main looper; the connection map is guarded by this instance's monitor and the log buffer by its
 * own lock.
 */
package com.solvirio.app.session

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.Toast
import com.solvirio.app.SolviRioApp
import com.solvirio.app.data.Host
import com.solvirio.app.data.Store
import com.solvirio.app.data.TabRecord
import com.solvirio.app.net.NetworkMonitor
import com.solvirio.app.ui.HostKeyPrompt
import com.solvirio.core.ConnectionEnv
import com.solvirio.core.HostConnection
import com.solvirio.core.KnownKey
import com.solvirio.core.Level
import com.solvirio.core.Log
import com.solvirio.core.RemoteTerminal
import com.solvirio.core.Tuning
import com.termux.terminal.TerminalEmulator
import com.termux.terminal.TerminalSession
import com.termux.terminal.TerminalSessionClient
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class SessionManager(private val app: SolviRioApp) : ConnectionEnv, TerminalSessionClient, NetworkMonitor.Listener {

    /**
     * Delayed resyncs, worker results and tab-state callbacks are posted here, so listeners and
     * the tab list are touched from the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set on the first restoreTabs call, so later calls return at once.
     */
    private var restored = false

    private val store: Store get() = app.store

    /** One connection per host, keyed by host id. */
    private val connections = HashMap<String, HostConnection>()

    @Synchronized
    fun connection(host: Host): HostConnection {
        // The spec is rebuilt on every call, so edited host settings reach an existing connection
        // through updateSpec instead of creating a second connection.
        val spec = store.spec(host)
        val existing = connections[host.id]
        if (existing != null) {
            if (existing.spec != spec) existing.updateSpec(spec)
            return existing
        }
        // Tuning is read only here, so a keep-alive setting changed later is not applied to a
        // connection that already exists.
        val conn = HostConnection(spec, this, tuning())
        connections[host.id] = conn
        return conn
    }

    @Synchronized
    fun existingConnection(hostId: String): HostConnection? = connections[hostId]

    @Synchronized
    fun forgetConnection(hostId: String) {
        // Does nothing when no connection is stored for the id.
        connections.remove(hostId)?.shutdown()
    }

    /**
     * For example, keepAliveSec 30 gives keepAliveMs 30000.
     */
    private fun tuning() = Tuning(
        keepAliveMs = store.settings.keepAliveSec * 1000,
    )

    /** Receives tab-set and screen-state changes. */
    interface UiListener {
        fun onTabsChanged() {}
        fun onTabUpdated(tab: Tab) {}
        fun onScreenChanged(tab: Tab) {}
        /** Tab the user is currently looking at, or null; decides vibrate vs badge. */
        fun visibleTab(): Tab?
        /** True while the user has scrolled into this tab's history. */
        fun isScrolledBack(tab: Tab): Boolean = false
    }

    private val listeners = CopyOnWriteArrayList<UiListener>()
    /**
     * A listener already registered is not added twice; the copy-on-write list lets callbacks
     * iterate while listeners are added or removed.
     */
    fun addListener(l: UiListener) { if (l !in listeners) listeners.add(l) }
    fun removeListener(l: UiListener) { listeners.remove(l) }

    val tabs = ArrayList<Tab>()
    fun tab(id: String?): Tab? = tabs.firstOrNull { it.id == id }

    fun openTab(host: Host, sessionName: String, command: String?, resume: String? = null): Tab {
        // A tab already open for this host and session name is returned, reattached if its remote
        // is inactive, with no new record, persist or listener call.
        tabs.firstOrNull { it.hostId == host.id && it.sessionName == sessionName }?.let { existing ->
            if (!existing.remote.isActive) existing.remote.reattach()
            return existing
        }
        // The id is the first 8 characters of a random UUID and is saved, so it stays stable
        // across restores.
        val rec = TabRecord(UUID.randomUUID().toString().take(8), host.id, sessionName, command, resume)
        val tab = createTab(rec, host)
        persistTabs()
        store.touchHost(host.id)
        listeners.forEach { it.onTabsChanged() }
        SessionService.sync(app)
        return tab
    }

    private fun createTab(rec: TabRecord, host: Host): Tab {
        val tab = Tab(rec, this)
        // The four ints are columns, rows, cell width and cell height, in that order.
        val (cols, rows, cw, ch) = lastSize
        // The emulator is sized before openTerminal, so the remote terminal opens with the same
        // grid.
        tab.session.initializeEmulator(cols, rows, cw, ch)
        // The terminal id is deviceId plus "-" plus the tab id, so a restored tab asks for the
        // same id again.
        tab.remote = connection(host).openTerminal(
            rec.session, rec.command, store.deviceId + "-" + rec.id, cols, rows, tab,
            rec.resume
        )
        // The tab is added only after openTerminal returns; if it throws, nothing is added.
        tabs.add(tab)
        return tab
    }

    /** Reopen the tabs saved from the previous run; runs only once. */
    fun restoreTabs() {
        if (restored) return
        restored = true
        // Records whose host is gone or whose id is already open are skipped, and runCatching
        // keeps one failed record from stopping the rest.
        for (rec in store.tabs()) {
            val host = store.host(rec.hostId) ?: continue
            if (tabs.any { it.id == rec.id }) continue
            runCatching { createTab(rec, host) }
        }
        if (tabs.isNotEmpty()) {
            log(Level.INFO, "restored ${tabs.size} tab(s) from the previous run")
            listeners.forEach { it.onTabsChanged() }
        }
    }

    fun closeTab(tab: Tab, killSession: Boolean) {
        // The remote is closed first, and then the local session is finished. Then the tab is
        // dropped, its notification cancelled and the new list saved.
        tab.remote.close(killSession)
        tab.session.finish()
        tabs.remove(tab)
        Notifications.cancelAttention(app, tab)
        persistTabs()
        listeners.forEach { it.onTabsChanged() }
        SessionService.sync(app)
    }

    fun closeAllTabs() {
        // Iterates a copy because closeTab removes from tabs.
        for (tab in ArrayList(tabs)) closeTab(tab, killSession = false)
    }

    /** Move the tab to index [to], clamped to the tab list. */
    fun moveTab(tab: Tab, to: Int) {
        if (!tabs.remove(tab)) return
        // The index is clamped after removal. With 3 tabs, moving one to 5 leaves 2 others, so 5
        // becomes 2 and the tab ends up last.
        tabs.add(to.coerceIn(0, tabs.size), tab)
        persistTabs()
        listeners.forEach { it.onTabsChanged() }
    }

    /** First "<base>-N" not used by a remote session or an open tab on this host. */
    fun nextSessionName(host: Host, base: String, remoteNames: Collection<String>): String {
        // With base "work" and "work-1" and "work-3" taken, the loop stops at n = 2 and returns
        // "work-2".
        val taken = remoteNames.toHashSet() + tabs.filter { it.hostId == host.id }.map { it.sessionName }
        var n = 1
        while ("$base-$n" in taken) n++
        return "$base-$n"
    }

    private fun persistTabs() = store.saveTabs(tabs.map { it.record })

    /** Remember the grid subsequent tabs should start at. */
    @Volatile
    private var lastSize = intArrayOf(80, 30, 12, 24)
    internal fun rememberSize(cols: Int, rows: Int, cw: Int, ch: Int) {
        // Grids of 4 columns or fewer, or 2 rows or fewer, are ignored, so a tiny transient layout
        // does not become the default for new tabs.
        if (cols > 4 && rows > 2) lastSize = intArrayOf(cols, rows, cw, ch)
    }

    // ---- callbacks from RemoteTerminal --------------------------

    /** Ids of tabs with a scrollback rebuild in flight. */
    private val resyncing = HashSet<String>()

    internal fun scheduleResync(tab: Tab, attempt: Int = 0) {
        // The first check waits 1.5 s and each retry waits 1 s.
        main.postDelayed({ resync(tab, attempt) }, if (attempt == 0) 1500L else 1000L)
    }

    /**
     * Rebuild the tab's scrollback from the remote history once output has gone quiet
     * (or after 10 retries).
     */
    private fun resync(tab: Tab, attempt: Int) {
        // Skipped if the tab was closed, if its remote is not LIVE, or if a rebuild is already
        // running for it.
        if (tab !in tabs || tab.remote.state != RemoteTerminal.State.LIVE || tab.id in resyncing) return
        // Output less than 800 ms old postpones the rebuild. From attempt 10 on it runs anyway, so
        // the last check is about 11.5 s after the first schedule.
        if (System.currentTimeMillis() - tab.remote.lastOutputAt < 800 && attempt < 10) {
            scheduleResync(tab, attempt + 1)
            return
        }
        val emu = tab.session.emulator ?: return
        // The grid is read on the main thread before the worker starts and is passed to
        // parseHistory.
        val cols = emu.mColumns
        val rows = emu.mRows
        val conn = tab.remote.host
        // Marked before the thread starts and cleared in the posted callback, on success or on
        // failure.
        resyncing.add(tab.id)
        Thread({
            val result = runCatching {
                val h = conn.history(tab.sessionName, RESYNC_LINES, true).trimEnd('\n')
                val ansi = if (h.isEmpty()) ""
                           else h.replace("\n", "\u001b[0m\r\n") + "\u001b[0m\r\n"
                TerminalEmulator.parseHistory(ansi.toByteArray(), cols, rows, 5000)
            }
            main.post {
                resyncing.remove(tab.id)
                val transcript = result.getOrElse { e ->
                    log(Level.INFO, "scrollback of ${tab.sessionName} not refreshed: ${e.message}")
                    return@post
                }
                // The tab may have been closed while history was being fetched.
                if (tab !in tabs) return@post
                if (listeners.any { it.isScrolledBack(tab) }) return@post  // don't yank a reading user
                // The debug line is logged only when replaceTranscript reports true.
                if (tab.session.replaceTranscript(transcript))
                    log(Level.DEBUG, "rebuilt scrollback of ${tab.sessionName}: ${transcript.rows.size} rows")
            }
        }, "tx-resync").start()
    }

    internal fun onTabState(tab: Tab) {
        // Posted, so listener callbacks run on the main thread whatever thread the remote terminal
        // calls from.
        main.post {
            listeners.forEach { it.onTabUpdated(tab) }
            SessionService.sync(app)
        }
    }

    /** Ask every connection to check itself now. */
    fun checkConnections() {
        // The list is copied under the lock, and checkNow then runs without holding this manager's
        // monitor.
        for (conn in synchronized(this) { connections.values.toList() }) conn.checkNow()
    }

    // ---- connectivity ------------------------------------------

    override val log = Log { level, msg -> log(level, msg) }

    /** Tell every connection that the default network changed. */
    override fun onDefaultNetworkChanged(from: String?, to: String?) {
        log(Level.INFO, "network: ${from ?: "offline"} → ${to ?: "offline"}")
        // Going offline is only logged; connections are told only when a network becomes the
        // default.
        if (to == null) return
        // Same name twice is still a new route.
        val detail = if (from == to) "$to became usable" else "${from ?: "offline"} → $to"
        for (conn in synchronized(this) { connections.values.toList() }) conn.onNetworkChanged(detail)
        SessionService.sync(app)
    }

    // ---- ConnectionEnv (per-host connections call back here) ------------------------

    override fun openSocket(host: String, port: Int, timeoutMs: Int): Socket =
        app.network.openSocket(host, port, timeoutMs)

    override fun networkName(): String = app.network.name
    override fun networkAvailable(): Boolean = app.network.available
    override fun knownHostKey(hostPort: String) = store.knownHost(hostPort)
    override fun saveHostKey(hostPort: String, key: KnownKey) = store.saveKnownHost(hostPort, key)
    override fun confirmNewHostKey(hostPort: String, key: KnownKey) =
        HostKeyPrompt.ask(app, hostPort, key)

    // ---- diagnostics log -------------------------------------------

    private val logLines = ArrayDeque<String>()
    private val timeFmt = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    fun log(level: Level, msg: String) {
        // SimpleDateFormat is not thread-safe, so it is locked. The level appears as its first
        // letter, such as "I".
        val line = "${synchronized(timeFmt) { timeFmt.format(Date()) }} ${level.name[0]} $msg"
        // Keeps the newest 2000 lines and drops the oldest first.
        synchronized(logLines) { logLines.addLast(line); while (logLines.size > 2000) logLines.removeFirst() }
        when (level) {
            Level.ERROR -> android.util.Log.e("SolviRio", msg)
            Level.WARN -> android.util.Log.w("SolviRio", msg)
            Level.INFO -> android.util.Log.i("SolviRio", msg)
            Level.DEBUG -> android.util.Log.d("SolviRio", msg)
        }
    }

    fun logText(): String = synchronized(logLines) { logLines.joinToString("\n") }
    fun clearLog() { synchronized(logLines) { logLines.clear() } }

    // ---- TerminalSessionClient ------

    override fun onTextChanged(changedSession: TerminalSession) {
        val tab = tabFor(changedSession) ?: return
        // With no listener showing this tab, including no listeners at all, every change marks it
        // unread.
        if (listeners.none { it.visibleTab() == tab }) tab.unread = true
        listeners.forEach { it.onScreenChanged(tab) }
    }

    override fun onTitleChanged(changedSession: TerminalSession) {
        val tab = tabFor(changedSession) ?: return
        listeners.forEach { it.onTabUpdated(tab) }
    }

    override fun onCopyTextToClipboard(session: TerminalSession, text: String?) {
        if (!text.isNullOrEmpty()) {
            val cm = app.getSystemService(ClipboardManager::class.java)
            cm.setPrimaryClip(ClipData.newPlainText("Terminal X", text))
            // Below API 33 a toast confirms the copy; from API 33 on the system shows its own
            // clipboard notice.
            if (Build.VERSION.SDK_INT < 33)
                Toast.makeText(app, "Copied", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onPasteTextFromClipboard(session: TerminalSession?) {
        val cm = app.getSystemService(ClipboardManager::class.java)
        // Only the first clip item is used, and an empty clipboard or a null session pastes
        // nothing.
        val item = cm.primaryClip?.getItemAt(0) ?: return
        val text = item.coerceToText(app)?.toString() ?: return
        session?.emulator?.paste(text)
    }

    /** Time of the last alert per tab id, for rate limiting. */
    private val lastBell = HashMap<String, Long>()

    override fun onBell(session: TerminalSession) {
        tabFor(session)?.let { attention(it, message = null) }
    }

    /** Desktop notification from the terminal: non-blank title and body become the alert message. */
    override fun onDesktopNotification(session: TerminalSession, title: String?, body: String?) {
        val tab = tabFor(session) ?: return
        // Title "Build" and body "done" give "Build: done"; when both are null or blank the
        // message is null.
        val text = listOfNotNull(title, body).filter { it.isNotBlank() }.joinToString(": ")
        attention(tab, text.ifBlank { null })
    }

    /**
     * Surface one "needs you" event, at most once per tab every 4 seconds: vibrate if the
     * tab is visible, otherwise flag the tab and, if enabled, post a notification.
     */
    private fun attention(tab: Tab, message: String?) {
        val now = System.currentTimeMillis()
        // A tab with no earlier alert compares against 0 and passes. After an alert at 10,000 ms,
        // one at 12,000 is dropped and one at 14,000 passes.
        if (now - (lastBell[tab.id] ?: 0L) < 4000) return
        lastBell[tab.id] = now
        // A visible tab only vibrates; it gets no attention flag and no notification.
        if (listeners.any { it.visibleTab() == tab }) {
            if (store.settings.bellVibrate) vibrate()
        } else {
            tab.attention = true
            listeners.forEach { it.onTabUpdated(tab) }
            if (store.settings.bellNotify) Notifications.attention(app, tab, message)
        }
    }

    private fun vibrate() {
        val vib = app.getSystemService(Vibrator::class.java) ?: return
        // Any exception from vibrate is dropped.
        runCatching {
            vib.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }

    override fun onColorsChanged(session: TerminalSession) {
        tabFor(session)?.let { tab -> listeners.forEach { it.onScreenChanged(tab) } }
    }

    // Minimal mandatory-override set for TerminalSessionClient.
    override fun logError(tag: String?, message: String?) = log(Level.ERROR, "$tag: $message")
    override fun logWarn(tag: String?, message: String?) = log(Level.WARN, "$tag: $message")
    override fun logInfo(tag: String?, message: String?) = log(Level.INFO, "$tag: $message")
    /**
     * Debug and verbose messages from the emulator library are discarded.
     */
    override fun logDebug(tag: String?, message: String?) {}
    override fun logVerbose(tag: String?, message: String?) {}
    override fun logStackTraceWithMessage(tag: String?, message: String?, e: Exception?) = log(Level.ERROR, "$tag: $message: $e")
    override fun logStackTrace(tag: String?, e: Exception?) = log(Level.ERROR, "$tag: $e")
    override fun onSessionFinished(finishedSession: TerminalSession) {}
    override fun getTerminalCursorStyle(): Int? = null
    override fun setTerminalShellPid(session: TerminalSession, pid: Int) {}
    override fun onTerminalCursorStateChange(state: Boolean) {}

    /**
     * Matches by reference, not equality; a session with no open tab yields null, and callers then
     * do nothing.
     */
    private fun tabFor(session: TerminalSession): Tab? = tabs.firstOrNull { it.session === session }

    companion object {
        /**
         * Number of history lines asked for in each scrollback rebuild.
         */
        const val RESYNC_LINES = 3000
    }
}
