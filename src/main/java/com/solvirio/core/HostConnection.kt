/*
 * Keeps SSH connections to one host and runs several remote terminals over them, reconnecting with
 * backoff and moving live sessions to a fresh link when the network changes. The fields links,
 * failures, reconnectTask, idleSince and helperChecked are used only from tasks on the single
 * control thread ctl, which post, onCtl and the scheduled callbacks feed. Writes and pty resizes
 * run on the separate io thread so a blocked socket cannot stall control work. A terminal passes
 * from CONNECTING through attach, which opens a channel on a link picked by linkWithRoom, to LIVE.
 * Its Sink releases held input once output appears, and the Sink's close leads to streamEnded,
 * which turns the remote exit status into the next state.
 */
package com.solvirio.core

import com.solvirio.core.RemoteTerminal.State
import java.io.IOException
import java.io.OutputStream
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Each instance owns two daemon executors, which run until shutdown is called.
 */
class HostConnection(
    spec: HostSpec,
    private val env: ConnectionEnv,
    val tuning: Tuning = Tuning(),
) {
  private val log = env.log

  /**
   * Links made later by newLink use the current value, but the executor thread names keep the id
   * of the spec given to the constructor.
   */
  @Volatile var spec: HostSpec = spec
    private set

  /**
   * Being single-threaded, this executor runs all control work one task at a time, so control code
   * needs no locks; the "tx-ctl-" name prefix is what onCtl checks.
   */
  private val ctl: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(
      daemon("tx-ctl-${spec.id}"))
  private val io: ExecutorService = Executors.newSingleThreadExecutor(daemon("tx-io-${spec.id}"))

  /**
   * Copy-on-write, because caller threads read it (openTerminals, onNetworkChanged) while ctl adds
   * and removes entries.
   */
  private val terminals = CopyOnWriteArrayList<RemoteTerminal>()
  private val links = mutableListOf<SshLink>()
  /**
   * This is an index into tuning.backoffMs; it is reset to 0 after a successful connect and on
   * user-driven retries.
   */
  private var failures = 0
  private var reconnectTask: ScheduledFuture<*>? = null
  /**
   * A value of 0 means the idle timer is not running; the watchdog starts it once every terminal
   * is CLOSED.
   */
  private var idleSince = 0L
  @Volatile private var shutdown = false

  /**
   * This stays null until the first helper probe on a new link.
   */
  @Volatile var hasTmux: Boolean? = null
    private set
  private var helperChecked = false
  @Volatile var lastError: String? = null
    private set

  val openTerminals: List<RemoteTerminal> get() = terminals.toList()

  init {
    // The guard matters here, because a periodic task that throws would never run again.
    ctl.scheduleWithFixedDelay(
        { guard { watchdog() } }, 1, 1, TimeUnit.SECONDS)
  }

  fun updateSpec(newSpec: HostSpec) {
    spec = newSpec
    // Resetting failures on ctl makes the next retry use the shortest backoff.
    post { failures = 0 }
  }

  fun openTerminal(
      name: String, startCommand: String?, tag: String, cols: Int, rows: Int,
      listener: RemoteTerminal.Listener, resumeCommand: String? = null,
  ): RemoteTerminal {
    require(TxHelper.NAME.matches(name)) {
      "Session names may only use letters, digits, '_' and '-'"
    }
    require(TxHelper.NAME.matches(tag)) { "bad tag" }
    val t = RemoteTerminal(this, name, startCommand, resumeCommand, tag, listener)
    // Sizes below 2 are raised to 2; attach passes these values when it opens the pty.
    t.cols = cols.coerceAtLeast(2)
    t.rows = rows.coerceAtLeast(2)
    terminals.add(t)
    post {
      // The state is checked again because the terminal may have been closed or attached before
      // this task ran.
      if (t.state == State.CONNECTING && t.channel == null) {
        t.setState(State.CONNECTING, "Connecting to ${spec.label}…")
        connectPending()
      }
    }
    return t
  }

  fun onNetworkChanged(reason: String) {
    // The hold is set at once on the caller's thread, so keystrokes typed during the move are
    // buffered rather than written to a stream that is about to die.
    terminals.forEach { if (it.isActive) it.holdInput = true }
    post { migrate(reason) }
  }

  fun checkNow() {
    post { probeLinks() }
  }

  fun exec(command: String, stdin: ByteArray? = null, timeoutMs: Long = 20_000): ExecResult =
      onCtl(tuning.connectTimeoutMs + timeoutMs) {
        linkWithRoom(forExec = true).exec(command, stdin, timeoutMs)
      }

  fun listSessions(): List<RemoteSessionInfo> {
    val r = exec(TxHelper.command(env.helperSocket, "ls"))
    // A nonzero exit becomes an IOException that carries stderr, or a generic message when stderr
    // is blank.
    if (r.exitCode != 0) throw IOException(
        r.stderr.trim().ifEmpty { "listing sessions failed (exit ${r.exitCode})" })
    return TxHelper.parseList(r.stdout)
  }

  fun tools(): List<String> {
    val r = exec(TxHelper.command(env.helperSocket, "tools"))
    return r.stdout.lines().map(String::trim).filter(String::isNotEmpty)
  }

  fun killSession(name: String) {
    exec(TxHelper.command(env.helperSocket, "kill", name))
  }

  fun history(name: String, lines: Int, aboveScreen: Boolean = false): String {
    val mode = if (aboveScreen) arrayOf("history", name, lines.toString(), "above")
    else arrayOf("history", name, lines.toString())
    return exec(TxHelper.command(env.helperSocket, *mode), timeoutMs = 30_000).stdout
  }

  fun shutdown() {
    // The flag goes first, so post, onIo and scheduleReconnect stop accepting new work; the
    // cleanup itself is queued behind tasks already on ctl.
    shutdown = true
    ctl.execute {
      guard {
        terminals.forEach { t ->
          t.endStream()?.let { ch -> runCatching { ch.disconnect() } }
        }
        terminals.clear()
        links.forEach(SshLink::close)
        links.clear()
      }
      ctl.shutdown()
      io.shutdown()
    }
  }

  // -------- called from RemoteTerminal / terminal threads --------

  internal fun send(t: RemoteTerminal, bytes: ByteArray, reply: Boolean = false) = onIo {
    // A write happens only when the terminal is LIVE, has an input stream, and is not held
    // (replies ignore the hold). Other non-reply bytes, including ones whose write failed, are
    // buffered up to inputHoldBytes; replies that cannot be written are dropped.
    val out = t.input
    if (t.state == State.LIVE && out != null && (reply || !t.holdInput)) {
      try {
        out.write(bytes)
        out.flush()
        return@onIo
      } catch (e: IOException) {
        log.log(Level.DEBUG, "write to $t failed: ${e.message}")
      }
    }
    if (!reply) t.hold(bytes, tuning.inputHoldBytes)
  }

  internal fun resize(t: RemoteTerminal) = onIo {
    // When the terminal is not LIVE nothing is sent; the next attach opens the pty with the stored
    // size.
    val ch = t.channel
    if (t.state == State.LIVE && ch != null) {
      runCatching { ch.setPtySize(t.cols, t.rows, t.widthPx, t.heightPx) }
    }
  }

  internal fun reattach(t: RemoteTerminal) = post {
    if (t.state == State.CLOSED || t.state == State.LIVE) return@post
    // Clearing failures and recentAttaches stops a user retry from meeting the rapid-reattach
    // limit in attach or a long backoff.
    failures = 0
    t.recentAttaches.clear()
    t.setState(State.CONNECTING, "Connecting to ${spec.label}…")
    reconnectTask?.cancel(false)
    reconnectTask = null
    connectPending()
  }

  internal fun closeTerminal(t: RemoteTerminal, kill: Boolean) = post {
    if (t.state == State.CLOSED) return@post
    val ch = t.endStream()
    t.setState(State.CLOSED, null)
    terminals.remove(t)
    // Disconnecting on io keeps a slow disconnect from blocking the control thread.
    if (ch != null) io.execute { runCatching { ch.disconnect() } }
    if (kill) {
      try {
        // A failure to kill the session is only logged; the terminal is already CLOSED and
        // removed.
        linkWithRoom(forExec = true).exec(TxHelper.command(env.helperSocket, "kill", t.name))
        log.log(Level.INFO, "ended session $t")
      } catch (e: Exception) {
        log.log(Level.WARN, "could not end session $t: ${e.message}")
      }
    }
  }

  // -------- control thread --------

  private fun connectPending() {
    // Clearing the handle first lets scheduleReconnect arm a new retry from inside this run.
    reconnectTask = null
    if (shutdown) return
    val pending = terminals.filter {
      it.state == State.CONNECTING || it.state == State.RECONNECTING
    }
    if (pending.isEmpty()) return
    if (!env.networkAvailable()) {
      // No retry is scheduled here; the watchdog schedules one once networkAvailable reports true.
      pending.forEach { it.setState(it.state, "Waiting for a network…") }
      return
    }
    try {
      pending.forEach {
        // The state is checked again because an earlier attach in this loop can change other
        // terminals, for example through linkLost. The first exception ends the loop, and the
        // catch blocks below then update every still-pending terminal.
        if (it.state == State.CONNECTING || it.state == State.RECONNECTING) {
          attach(it, linkWithRoom(forExec = false))
        }
      }
      failures = 0
      lastError = null
    } catch (e: PermanentError) {
      lastError = e.message
      log.log(Level.WARN, "${spec.label}: ${e.message}")
      pending.forEach {
        if (it.state == State.CONNECTING || it.state == State.RECONNECTING) {
          it.setState(State.FAILED, e.message)
        }
      }
    } catch (e: Exception) {
      // Counting before backoff means the first failure waits backoffMs[1]. For example, with
      // [500, 1000, 4000], three or more failures all wait 4000, the last entry.
      failures++
      lastError = e.message
      val retryIn = backoff()
      log.log(Level.INFO, "${spec.label}: connect failed (${e.message}); retry in $retryIn ms")
      pending.forEach {
        if (it.state == State.CONNECTING || it.state == State.RECONNECTING) {
          it.setState(it.state,
              "Can't reach ${spec.host} (${e.message}). Retrying in ${"%.1f".format(Locale.US, retryIn / 1000.0)} s…")
        }
      }
      scheduleReconnect(retryIn)
    }
  }

  /** A network change invalidates every connection. Move the active sessions to a fresh link and
   *  close the old ones. */
  private fun migrate(reason: String) {
    val moved = HashSet<RemoteTerminal>()
    try {
      migrateInner(reason, moved)
    } finally {
      // Live terminals that were held for the move but not moved get their input back.
      terminals.forEach {
        // This runs in the finally block, so a terminal is never left held, even if migrateInner
        // throws.
        if (it.holdInput && it !in moved && it.state == State.LIVE) releaseHeld(it)
      }
    }
  }

  private fun migrateInner(reason: String, moved: MutableSet<RemoteTerminal>) {
    if (shutdown) return
    reconnectTask?.cancel(false)
    reconnectTask = null
    failures = 0
    val active = terminals.filter { it.isActive }
    // With no active terminals the old links are simply dropped, since they belong to the old
    // network.
    if (active.isEmpty()) {
      if (links.isNotEmpty()) {
        log.log(Level.INFO, "network changed ($reason): closing ${links.size} idle connection(s)")
      }
      links.forEach(SshLink::close)
      links.clear()
      return
    }
    if (!env.networkAvailable()) {
      log.log(Level.INFO, "network changed ($reason), but no network is up yet")
      return
    }
    val started = System.currentTimeMillis()
    val fresh = try {
      // The fresh link is made before the stale ones are closed, so sessions can move without
      // waiting for the old sockets to time out.
      newLink()
    } catch (e: PermanentError) {
      lastError = e.message
      log.log(Level.WARN, "network changed ($reason): ${e.message}")
      active.forEach { it.setState(State.FAILED, e.message) }
      return
    } catch (e: Exception) {
      log.log(Level.INFO, "network changed ($reason): can't connect over ${env.networkName()} yet (${e.message})")
      // Setting 1 makes the retry start at the second backoff entry; LIVE terminals keep their old
      // stream and get their input back in migrate.
      failures = 1
      if (active.any { it.state != State.LIVE }) scheduleReconnect(backoff())
      return
    }
    val stale = links.toList()
    links.clear()
    links.add(fresh)
    active.forEach { t ->
      try {
        attach(t, linkWithRoom(forExec = false))
        moved.add(t)
      } catch (e: PermanentError) {
        t.setState(State.FAILED, e.message)
      } catch (e: Exception) {
        t.endStream()
        t.setState(State.RECONNECTING, "Reconnecting… (${e.message})")
        // A short 500 ms retry is used here because the fresh link has just connected.
        scheduleReconnect(500)
      }
    }
    // The stale links are closed only after every attach has been tried.
    stale.forEach(SshLink::close)
    log.log(Level.INFO, "network changed ($reason): moved ${moved.size}/${active.size} session(s) to " +
        "${env.networkName()} in ${System.currentTimeMillis() - started} ms")
  }

  /**
   * This is called only on ctl. It opens a new channel for t on l and makes it LIVE, or throws
   * after updating the link's status so the caller can retry or fail the terminal.
   */
  private fun attach(t: RemoteTerminal, l: SshLink) {
    if (t.state == State.CLOSED) return
    val now = System.currentTimeMillis()
    // This keeps a 30 s window of attach times: if six attaches fall within the last 30 s, the
    // next call fails the terminal instead of reconnecting.
    t.recentAttaches.removeAll { now - it > 30_000 }
    if (t.recentAttaches.size >= 6) {
      // It opened and then closed again, over and over; reconnecting will not help. Stop, so the
      // screen can say what is wrong.
      t.endStream()
      t.setState(State.FAILED,
          "The session keeps closing right after it opens. Check the server, then tap to retry.")
      return
    }
    t.recentAttaches.add(now)
    t.holdInput = true
    // The new generation number makes output from the terminal's earlier streams be ignored by
    // their Sinks and skipped by streamEnded.
    val gen = t.beginStream()
    t.listener.onNewStream()
    val out = Sink(t, gen)
    val old = t.channel
    val opened = try {
      l.openTerminal(TxHelper.attach(env.helperSocket, t), t.cols, t.rows, t.widthPx, t.heightPx, out)
    } catch (e: IOException) {
      t.endStream()
      // If the link is still standing, the server refused another channel. That is a capacity
      // limit, not a network failure, so do not throw away the other terminals on it.
      if (!l.isConnected) {
        linkLost(l, "channel open failed")
      } else {
        // Marking the link full makes linkWithRoom skip it, so the rethrown error leads a retry to
        // a new link.
        l.full = true
        log.log(Level.INFO, "$l refused another channel; using a new connection for more tabs")
      }
      throw e
    }
    val (channel, input) = opened
    t.channel = channel
    t.input = input
    t.link = l
    // The old channel is dropped only after the new one is in place.
    if (old != null) io.execute { runCatching { old.disconnect() } }
    val wasDown = t.state == State.RECONNECTING
    // Hold input until this stream has drawn something, or until a short grace period passes.
    t.awaitingOutputGen = gen
    t.setState(State.LIVE, null)
    log.log(Level.INFO, "attached $t via $l in ${System.currentTimeMillis() - now} ms" +
        if (wasDown) " (outage ${t.lastOutageMs} ms)" else "")
    // If the stream draws nothing, release the held input after three seconds anyway.
    ctl.schedule(
        { guard { if (t.generation == gen && t.awaitingOutputGen == gen) {
          t.awaitingOutputGen = -1
          releaseHeld(t)
        } } }, 3_000, TimeUnit.MILLISECONDS)
  }

  /** Release input that was held during an attach and send what was buffered. */
  private fun releaseHeld(t: RemoteTerminal) {
    t.holdInput = false
    val (buffered, marker) = t.takeHeld(tuning.inputHoldMs)
    marker?.let { log.log(Level.INFO, "$t: $it") }
    buffered?.let { send(t, it) }
  }

  private fun streamEnded(t: RemoteTerminal, gen: Int, waitedMs: Int) {
    // A stale generation or a closed terminal means this notice concerns a stream that is already
    // gone.
    if (t.generation != gen || t.state == State.CLOSED) return
    val ch = t.channel ?: return
    val dead = t.link
    // The output can end shortly before the channel closes and its exit status arrives. Until
    // then the status reads as -1, so wait up to two seconds for the channel to close.
    if (!ch.isClosed && dead != null && dead.isConnected && waitedMs < 2_000) {
      // It polls every 25 ms; from zero that is at most 80 retries before it gives up waiting at
      // 2000 ms.
      ctl.schedule({ guard { streamEnded(t, gen, waitedMs + 25) } }, 25, TimeUnit.MILLISECONDS)
      return
    }
    val status = if (ch.isClosed) ch.exitStatus else -1
    // Statuses 100, 101 and 102 are handled as the messages here state. Any other non-negative
    // status is a plain shell exit, and -1 means the channel never closed.
    when {
      status == 100 -> {
        t.endStream()
        t.setState(State.DETACHED, "This session was opened elsewhere. Tap to attach here again.")
      }
      status == 101 -> {
        t.endStream()
        t.setState(State.ENDED, "The session ended. Tap to start it again.")
      }
      status == 102 -> {
        t.endStream()
        t.setState(State.RECONNECTING, "The server's tmux went away. Restoring the session…")
        scheduleReconnect(backoff().coerceAtLeast(1_000))
      }
      status == 2 ||
      status == 3 ||
      status == 126 || status == 127 -> {
        t.endStream()
        // Clearing the flag makes the next new link probe the helper again and reinstall it if the
        // version differs.
        helperChecked = false
        t.setState(State.FAILED, "The server helper failed (exit $status). Tap to retry.")
      }
      status >= 0 -> {
        // The remote shell exited. There is nothing to restore to.
        t.endStream()
        t.setState(State.ENDED, "The shell exited (code $status). Tap to start a new one.")
      }
      else -> {
        // The state is checked again because linkLost may already have moved this terminal to
        // RECONNECTING.
        if (dead != null && !dead.isConnected) linkLost(dead, "connection dropped")
        if (t.generation == gen && t.state == State.LIVE) {
          t.endStream()
          t.setState(State.RECONNECTING, "Reconnecting…")
          scheduleReconnect(backoff())
        }
      }
    }
  }

  private fun linkLost(l: SshLink, reason: String) {
    // Removal fails for a link that was already handled, so repeated reports of the same link do
    // nothing.
    if (!links.remove(l)) return
    l.close()
    // Only active terminals that were using this link are restored; the rest are left as they are.
    val affected = terminals.filter { it.link === l && it.isActive }
    log.log(Level.WARN, "$l lost ($reason); restoring ${affected.size} session(s)")
    affected.forEach {
      it.endStream()
      it.setState(State.RECONNECTING, "Connection lost. Reconnecting…")
    }
    if (affected.isNotEmpty()) scheduleReconnect(backoff())
  }

  private fun watchdog() {
    if (shutdown) return
    // Drop links that have died.
    links.toList().forEach { l -> if (!l.isConnected) linkLost(l, "no reply to keepalives or socket closed") }
    // A channel the server closed but whose exit notification we missed.
    terminals.forEach { t ->
      if (t.state == State.LIVE) {
        val ch = t.channel
        // Passing 2000 skips the wait in streamEnded, since the channel is already closed.
        if (ch != null && ch.isClosed) streamEnded(t, t.generation, waitedMs = 2_000)
      }
    }
    if (terminals.any { it.state == State.CONNECTING || it.state == State.RECONNECTING }) {
      // This covers connectPending returning early while the network was down, and any case where
      // no retry is pending.
      if (reconnectTask == null && env.networkAvailable()) scheduleReconnect(backoff())
    }
    if (terminals.any { it.state != State.CLOSED }) {
      idleSince = 0
      return
    }
    // Nothing is open. Keep idle connections for a while, then close them.
    if (links.isEmpty()) { idleSince = 0; return }
    if (idleSince == 0L) idleSince = System.currentTimeMillis()
    // The idle time counts from the first watchdog tick that found links and no open terminals.
    if (System.currentTimeMillis() - idleSince > tuning.idleLinkMs) {
      log.log(Level.INFO, "closing ${links.size} idle connection(s) to ${spec.label}")
      links.forEach(SshLink::close)
      links.clear()
      idleSince = 0
    }
  }

  /** Probes every link, drops the ones that fail, then retries sessions that are waiting. */
  private fun probeLinks() {
    links.toList().forEach { l ->
      try {
        // Each link gets 4 s to run the no-op command; a failure drops only that link.
        l.exec("true", timeoutMs = 4_000)
      } catch (e: Exception) {
        linkLost(l, "probe failed: ${e.message}")
      }
    }
    if (terminals.any { it.state == State.CONNECTING || it.state == State.RECONNECTING }) {
      reconnectTask?.cancel(false)
      reconnectTask = null
      // A manual check skips the backoff and retries at once from the shortest delay.
      failures = 0
      connectPending()
    }
  }

  private fun linkWithRoom(forExec: Boolean): SshLink {
    // Copy first, so a dying link cannot reshape the list while it is being read.
    links.toList().filterNot { it.isConnected }.forEach { linkLost(it, "found dead") }
    val cap = tuning.maxTerminalsPerLink
    val reusable = links.firstOrNull {
      // Exec use ignores the per-link terminal cap but still skips full links. For example, with a
      // cap of 4, a link carrying 4 active terminals is passed over for a new terminal but reused
      // for exec.
      !it.full && (forExec || terminals.count { t -> t.link === it && t.isActive } < cap)
    }
    if (reusable != null) return reusable
    val fresh = newLink()
    links.add(fresh)
    return fresh
  }

  private fun newLink(): SshLink {
    val l = SshLink(spec, env, tuning)
    val started = System.currentTimeMillis()
    l.connect()
    log.log(Level.INFO, "connected $l to ${spec.label} in ${System.currentTimeMillis() - started} ms")
    try {
      // If the helper check fails, the link is closed, so only links whose helper passed are
      // returned to callers.
      ensureHelper(l)
    } catch (e: Exception) {
      l.close()
      throw e
    }
    return l
  }

  private fun ensureHelper(l: SshLink) {
    // This runs once per HostConnection until streamEnded resets the flag, not once per link.
    if (helperChecked) return
    val probe = l.exec(TxHelper.PROBE)
    hasTmux = probe.stdout.contains("TMUX=1")
    // The version is the text after "TXV=" up to whitespace, or empty when it is absent. Any
    // mismatch pipes the script to the install command, which must print "TXOK".
    val version = Regex("TXV=(\\S*)").find(probe.stdout)?.groupValues?.get(1).orEmpty()
    if (version != TxHelper.VERSION) {
      val r = l.exec(TxHelper.INSTALL, stdin = TxHelper.script)
      if (!r.stdout.contains("TXOK")) {
        throw IOException("could not install the server helper: ${r.stderr.trim().take(200)}")
      }
      log.log(Level.INFO, "installed server helper v${TxHelper.VERSION} on ${spec.label}")
    }
    if (hasTmux == false) {
      log.log(Level.WARN, "tmux is not installed on ${spec.label}: sessions there die when the connection drops")
    }
    helperChecked = true
  }

  private fun backoff(): Long {
    // The index is clamped, so failures beyond the table reuse its last entry.
    val i = failures.coerceIn(0, tuning.backoffMs.size - 1)
    return tuning.backoffMs[i]
  }

  private fun scheduleReconnect(delayMs: Long) {
    if (shutdown) return
    val existing = reconnectTask
    if (existing != null && !existing.isDone) {
      // The earlier of the pending and requested retries wins. For example, a pending retry due in
      // 300 ms stays when 1000 is asked for, but one due in 5000 ms is replaced by a request of
      // 500.
      if (existing.getDelay(TimeUnit.MILLISECONDS) <= delayMs) return
      existing.cancel(false)
    }
    reconnectTask = ctl.schedule({ guard(::connectPending) }, delayMs, TimeUnit.MILLISECONDS)
  }

  /** Receives the output of one stream generation of a terminal. */
  private inner class Sink(
      private val t: RemoteTerminal,
      private val gen: Int,
  ) : OutputStream() {
    private val closed = AtomicBoolean()

    override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

    override fun write(b: ByteArray, off: Int, len: Int) {
      // A write from an older generation is discarded, so a replaced stream cannot draw on the
      // terminal.
      if (len <= 0 || t.generation != gen) return
      t.lastOutputAt = System.currentTimeMillis()
      t.listener.onOutput(b, off, len)
      if (t.awaitingOutputGen == gen) {
        // Only the first output of the generation schedules the release, because the field is
        // cleared here; the rejection is ignored once ctl has shut down.
        t.awaitingOutputGen = -1
        try {
          // Let the redraw land before the keystrokes do.
          ctl.schedule(
              { guard { if (t.generation == gen) releaseHeld(t) } },
              200, TimeUnit.MILLISECONDS)
        } catch (_: RejectedExecutionException) {}
      }
    }

    override fun close() {
      // The stream has ended; only the first close counts.
      if (!closed.compareAndSet(false, true)) return
      if (t.generation != gen || shutdown) return
      // Stream-end handling goes to ctl because this close may run on any thread.
      ctl.execute { guard { streamEnded(t, gen, waitedMs = 0) } }
    }
  }

  // ----- plumbing -----

  private fun onIo(block: () -> Unit) {
    // Tasks offered after shutdown, or rejected by a stopped executor, are dropped silently.
    if (shutdown) return
    try {
      io.execute { block() }
    } catch (_: RejectedExecutionException) {}
  }

  private fun post(block: () -> Unit) {
    if (shutdown) return
    try {
      ctl.execute { guard(block) }
    } catch (_: RejectedExecutionException) {}
  }

  /** Logs whatever a task throws instead of letting the executor swallow it. */
  private inline fun guard(block: () -> Unit) {
    // Throwable is caught so that a failing task is logged with its first eight stack frames and
    // ctl keeps running.
    try {
      block()
    } catch (t: Throwable) {
      log.log(Level.ERROR, "internal error: ${t}\n${t.stackTrace.take(8).joinToString("\n") { "  at $it" }}")
    }
  }

  private fun <T> onCtl(timeoutMs: Long, block: () -> T): T {
    // Calling this on ctl would make the only control thread wait on a task queued behind itself
    // until the timeout.
    check(!Thread.currentThread().name.startsWith("tx-ctl-")) { "onCtl from the control thread" }
    return ctl.submit(Callable(block)).get(timeoutMs, TimeUnit.MILLISECONDS)
  }

  private companion object {
    /**
     * The threads are daemons, so they do not keep the JVM alive.
     */
    fun daemon(name: String) = ThreadFactory { r -> Thread(r, name).apply { isDaemon = true } }
  }
}
