/*
 * Opens one SSH session with JSch over sockets supplied by the environment, then lets callers open
 * interactive PTY channels or run one-shot commands on that session. connect must succeed first:
 * it builds the session, installs a socket factory whose streams record the first transport
 * failure, plugs in a host-key repository and a credential provider, and stores the session that
 * openTerminal and exec read. During a failed login the repository and the stream wrapper leave
 * errors in shared fields, and connect reads them to choose the exception it throws. close sets
 * the closed flag, which isConnected and exec's wait loop observe.
 */
package com.solvirio.core

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.Session
import com.jcraft.jsch.SocketFactory
import com.jcraft.jsch.UIKeyboardInteractive
import com.jcraft.jsch.UserInfo

import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicInteger

/**
 * One SSH connection to a host, holding any number of shells.
 * Platform callbacks (sockets, host keys, logging) come from [ConnectionEnv].
 *
 * - JSch algorithm providers are configured once, process-wide, before
 *   any session is built
 * - every transport read and write is watched at the stream boundary so a
 *   failed login can report the underlying network error
 * - blocking one-shot exec has a hard deadline and aborts on link death
 *   instead of blocking forever
 */
class SshLink(
    private val spec: HostSpec,
    private val env: ConnectionEnv,
    private val tuning: Tuning,
) {
    companion object {
        /**
         * Counter shared by all links; each instance takes the next value as its id, so the first
         * link is 1.
         */
        private val ids = AtomicInteger()

        @Volatile private var cryptoConfigured = false

        /**
         * JSch.setConfig is global, so these classes from JSch's bc package are registered once
         * for the whole process; the volatile flag plus the second check inside synchronized keep
         * concurrent first connects from registering twice.
         */
        fun ensureCryptoConfig() {
            if (cryptoConfigured) return
            synchronized(this) {
                if (cryptoConfigured) return
                JSch.setConfig("xdh", "com.jcraft.jsch.bc.XDH")
                JSch.setConfig("keypairgen.eddsa", "com.jcraft.jsch.bc.KeyPairGenEdDSA")
                JSch.setConfig("keypairgen_fromprivate.eddsa", "com.jcraft.jsch.bc.KeyPairGenEdDSA")
                JSch.setConfig("ssh-ed25519", "com.jcraft.jsch.bc.SignatureEd25519")
                JSch.setConfig("ssh-ed448", "com.jcraft.jsch.bc.SignatureEd448")
                JSch.setConfig("mlkem768", "com.jcraft.jsch.bc.MLKEM768")
                // Written last, so a thread that sees true without taking the lock also sees every
                // setConfig call above as done.
                cryptoConfigured = true
            }
        }
    }

    /**
     * Appears in toString and in the name of the close thread.
     */
    val id = ids.incrementAndGet()
    val network: String = env.networkName()

    @Volatile private var session: Session? = null
    @Volatile private var closed = false
    @Volatile internal var full = false
    /**
     * The first IOException raised on the socket streams, recorded by watch; after a failed login
     * it replaces JSch's generic message with the real network cause.
     */
    @Volatile private var transportError: IOException? = null
    /**
     * Set by Repo.check during the handshake when a key changed or was declined; connect rethrows
     * it unchanged so the caller gets the PermanentError.
     */
    private var hostKeyProblem: PermanentError? = null

    /**
     * False before connect (the session is null), after close, and once JSch reports the transport
     * down.
     */
    val isConnected: Boolean get() = !closed && session?.isConnected == true

    fun connect() {
        ensureCryptoConfig() // idempotent

        val jsch = JSch()
        // A blank key counts as no key; a key that cannot be parsed becomes a permanent auth error
        // rather than a retryable IOException.
        spec.privateKey?.takeIf { it.isNotBlank() }?.let { pem ->
            try {
                jsch.addIdentity(
                    "key-${spec.id}", pem.toByteArray(),
                    null, spec.keyPassphrase?.toByteArray(),
                )
            } catch (e: JSchException) {
                throw PermanentError.Auth("The private key could not be read: ${e.message}")
            }
        }

        val session = jsch.getSession(spec.user, spec.host, spec.port)
        session.setSocketFactory(object : SocketFactory {
            override fun createSocket(host: String, port: Int): Socket =
                env.openSocket(host, port, tuning.connectTimeoutMs).also {
                    it.tcpNoDelay = true
                    it.keepAlive = true
                }
            override fun getInputStream(socket: Socket): InputStream =
                object : FilterInputStream(socket.getInputStream()) {
                    override fun read(): Int = watch { super.read() }
                    override fun read(b: ByteArray, off: Int, len: Int): Int = watch { super.read(b, off, len) }
                }
            override fun getOutputStream(socket: Socket): OutputStream =
                object : FilterOutputStream(socket.getOutputStream()) {
                    // FilterOutputStream's default bulk write sends one byte at a time through
                    // write(Int); calling out directly passes whole buffers.
                    override fun write(b: Int) = watch { out.write(b) }
                    override fun write(b: ByteArray, off: Int, len: Int) = watch { out.write(b, off, len) }
                    override fun flush() = watch { out.flush() }
                }
        })
        session.setHostKeyRepository(Repo())
        // With strict checking, only a key that Repo.check reports as OK is accepted; JSch is
        // never asked to prompt because that decision is made inside check.
        session.setConfig("StrictHostKeyChecking", "yes")
        // Key exchange algorithms offered, in order of preference.
        session.setConfig(
            "kex",
            "curve25519-sha256,curve25519-sha256@libssh.org," +
                "mlkem768x25519-sha256,sntrup761x25519-sha512,sntrup761x25519-sha512@openssh.com," +
                "ecdh-sha2-nistp256,ecdh-sha2-nistp384,ecdh-sha2-nistp521," +
                "diffie-hellman-group-exchange-sha256,diffie-hellman-group16-sha512," +
                "diffie-hellman-group14-sha256",
        )
        // publickey is offered only when a key exists, so a keyless login does not spend an
        // attempt on it.
        session.setConfig(
            "PreferredAuthentications",
            if (spec.privateKey.isNullOrBlank()) "keyboard-interactive,password"
            else "publickey,keyboard-interactive,password",
        )
        if (spec.compression) {
            session.setConfig("compression.s2c", "zlib@openssh.com,zlib,none")
            session.setConfig("compression.c2s", "zlib@openssh.com,zlib,none")
            session.setConfig("compression_level", "6")
        }
        spec.password?.let { session.setPassword(it.toByteArray()) }
        session.setUserInfo(Ui())

        // Stored before the handshake so a close() from another thread during the handshake can
        // reach and disconnect it.
        this.session = session
        try {
            session.connect(tuning.connectTimeoutMs)
            // Set after login; after keepAliveMax unanswered probes, sent keepAliveMs apart, JSch
            // drops the session.
            session.setServerAliveInterval(tuning.keepAliveMs)
            session.setServerAliveCountMax(tuning.keepAliveMax)
        } catch (e: JSchException) {
            // Errors are checked from most to least specific: a host-key decision first, then a
            // recorded socket failure, then an auth refusal, then the generic network text.
            close()
            hostKeyProblem?.let { throw it }
            transportError?.let {
                throw IOException("connection failed during login (${it.message ?: it.javaClass.simpleName})", it)
            }
            val msg = e.message.orEmpty()
            if (msg.contains("Auth fail", ignoreCase = true) ||
                msg.contains("Auth cancel", ignoreCase = true) ||
                // sshd cuts a login off after its last allowed try; JSch retries a wrong password until then.
                msg.contains("Too many authentication failures", ignoreCase = true) ||
                e.javaClass.simpleName.startsWith("JSchAuth")
            ) {
                // With no password and no key the message says nothing is saved; with a stored
                // password that the server rejects it reports the login as refused.
                val nothingSaved = spec.password.isNullOrEmpty() && spec.privateKey.isNullOrBlank()
                throw PermanentError.Auth(
                    if (nothingSaved) "No password or key is saved for ${spec.label}"
                    else "Login to ${spec.label} was refused (wrong password or key)",
                )
            }
            throw IOException(friendly(e), e)
        }
        // close() may run on another thread while connect blocks; this turns a connect that
        // finished after close into a failure.
        if (closed) throw IOException("closed during connect")
    }

    /**
     * Open one shell channel: a real PTY running `command`. Returns the
     * open channel and its stdin stream. Output is copied to [sink] by
     * the channel's own reader thread.
     */
    @Throws(JSchException::class, IOException::class)
    fun openTerminal(
        command: String, cols: Int, rows: Int, widthPx: Int, heightPx: Int, sink: OutputStream,
    ): Pair<ChannelExec, OutputStream> {
        val session = session ?: throw IOException("not connected")
        // Requires a successful connect; each call opens a new exec channel on the shared session.
        val channel = session.openChannel("exec") as ChannelExec
        channel.setCommand(command)
        channel.setPty(true)
        channel.setPtyType("xterm-256color", cols, rows, widthPx, heightPx)
        // stdout may close the sink when the channel ends (dontclose=false) while stderr leaves it
        // open, so the shared sink is closed by one stream only.
        channel.setOutputStream(sink, false)
        channel.setExtOutputStream(sink, true)
        val stdin = channel.getOutputStream()
        try {
            channel.connect(tuning.connectTimeoutMs)
        } catch (e: JSchException) {
            // A channel that failed to open is disconnected so it does not stay attached to the
            // session.
            channel.disconnect()
            throw IOException("could not open a terminal channel: ${e.message}", e)
        }
        return channel to stdin
    }

    /** Blocking one-shot command with a hard deadline. */
    fun exec(command: String, stdin: ByteArray? = null, timeoutMs: Long = 15_000): ExecResult {
        val session = session ?: throw IOException("not connected")
        val channel = session.openChannel("exec") as ChannelExec
        // Both streams are buffered fully in memory and decoded as UTF-8 only after the channel
        // closes.
        val out = ByteArrayOutputStream()
        val err = ByteArrayOutputStream()
        channel.setCommand(command)
        channel.setOutputStream(out, true)
        channel.setExtOutputStream(err, true)
        val input = channel.getOutputStream()
        try {
            // The open timeout is the smaller of the two: with connectTimeoutMs 10000 and
            // timeoutMs 3000 the channel gets 3000 ms.
            channel.connect(minOf(tuning.connectTimeoutMs.toLong(), timeoutMs).toInt())
            stdin?.let { input.write(it); input.flush() }
            // Closing stdin sends EOF, so a command that reads its input can finish even when no
            // stdin was given.
            input.close()

            // The clock starts after the channel opens and stdin is sent, so the total wait can
            // exceed timeoutMs by the open time.
            val deadline = System.currentTimeMillis() + timeoutMs
            while (!channel.isClosed) {
                if (System.currentTimeMillis() > deadline)
                    throw IOException("command timed out: ${command.take(60)}")
                // A dead link must fail fast instead of waiting out the clock.
                if (!isConnected)
                    throw IOException("connection lost while running a command")
                // Polls every 15 ms, checking the deadline and link health on each pass.
                Thread.sleep(15)
            }
            return ExecResult(channel.exitStatus, out.toString("UTF-8"), err.toString("UTF-8"))
        } catch (e: JSchException) {
            throw IOException("command failed: ${e.message}", e)
        } finally {
            // Runs on success, timeout and failure alike, so no exec channel stays open on the
            // session.
            channel.disconnect()
        }
    }

    fun close() {
        // Set before anything else so isConnected turns false at once; before connect only the
        // flag changes.
        closed = true
        val s = session ?: return
        // Disconnect on a background daemon thread so the caller never blocks.
        Thread({ runCatching { s.disconnect() } }, "tx-close-$id").apply { isDaemon = true }.start()
    }

    override fun toString(): String = "link#$id/$network"

    /** Runs a transport read or write, remembering the first I/O failure. */
    @Throws(IOException::class)
    private inline fun <T> watch(body: () -> T): T {
        try {
            return body()
        } catch (e: IOException) {
            if (transportError == null) transportError = e
            throw e
        }
    }

    private fun friendly(e: JSchException): String {
        // Follows the cause chain to its end; a JSchException wrapping UnknownHostException yields
        // "Unknown host" with the configured host.
        val root = generateSequence<Throwable>(e) { it.cause }.last()
        return when (root) {
            is UnknownHostException -> "Unknown host ${spec.host}"
            is ConnectException -> "Connection refused or unreachable (${root.message})"
            is SocketTimeoutException -> "Timed out reaching ${spec.hostPort}"
            else -> e.message ?: root.toString()
        }
    }

    /**
     * Host-key verification backed by the persisted known-hosts store.
     * Trust-on-first-use is explicit: an unknown key is only trusted
     * after the environment confirms it.
     */
    private inner class Repo : HostKeyRepository {
        /**
         * Looks up the pinned key by host and port, not by JSch's host argument, so one host on
         * two ports keeps two separate entries.
         */
        override fun check(host: String?, key: ByteArray): Int {
            val incoming = KnownKey.fromBlob(key)
            val pinned = env.knownHostKey(spec.hostPort)
            return when {
                pinned != null && pinned == incoming -> HostKeyRepository.OK
                pinned != null -> { // CHANGED: possible interception/rotation
                    hostKeyProblem = PermanentError.HostKeyChanged(spec.hostPort, pinned, incoming)
                    HostKeyRepository.CHANGED
                }
                // An unknown key is saved and logged only after the environment confirms it; a
                // declined key is recorded as HostKeyRejected.
                env.confirmNewHostKey(spec.hostPort, incoming) -> {
                    env.saveHostKey(spec.hostPort, incoming)
                    env.log.log(Level.INFO, "trusted host key ${incoming.type} ${incoming.fingerprint} for ${spec.hostPort}")
                    HostKeyRepository.OK
                }
                else -> {
                    hostKeyProblem = PermanentError.HostKeyRejected(spec.hostPort)
                    HostKeyRepository.NOT_INCLUDED
                }
            }
        }

        override fun getKnownHostsRepositoryID(): String = "solvirio"
        /**
         * The persisted store is never listed here; lookups go through the two-argument overload.
         */
        override fun getHostKey(): Array<HostKey> = emptyArray()
        /**
         * Returns the pinned key only when its type matches the requested one (or no type is
         * given); a blob that HostKey cannot parse yields none.
         */
        override fun getHostKey(host: String?, type: String?): Array<HostKey> {
            val key = env.knownHostKey(spec.hostPort) ?: return emptyArray()
            if (type != null && type != key.type) return emptyArray()
            return try { arrayOf(HostKey(host ?: spec.host, key.blob)) } catch (_: JSchException) { emptyArray() }
        }
        /**
         * No-ops: the store is written only through env.saveHostKey in check.
         */
        override fun add(hostkey: HostKey?, ui: UserInfo?) {}
        override fun remove(host: String?, type: String?) {}
        override fun remove(host: String?, type: String?, key: ByteArray?) {}
    }

    /**
     * Supplies the stored password and passphrase to JSch for password, passphrase and
     * keyboard-interactive authentication.
     */
    private inner class Ui : UserInfo, UIKeyboardInteractive {
        override fun getPassphrase(): String? = spec.keyPassphrase
        override fun getPassword(): String? = spec.password
        /**
         * Agrees only when a non-empty password is stored, so JSch never sends an empty one.
         */
        override fun promptPassword(message: String?): Boolean = !spec.password.isNullOrEmpty()
        /**
         * Any stored passphrase, even an empty one, is offered.
         */
        override fun promptPassphrase(message: String?): Boolean = spec.keyPassphrase != null
        override fun showMessage(message: String?) {
            if (!message.isNullOrBlank()) env.log.log(Level.INFO, "server: ${message.trim()}")
        }

        override fun promptYesNo(message: String?): Boolean = false

        override fun promptKeyboardInteractive(
            destination: String?, name: String?, instruction: String?,
            prompt: Array<String>?, echo: BooleanArray?,
        ): Array<String>? {
            // Returning null when no password is stored makes JSch abandon keyboard-interactive.
            val password = spec.password?.takeIf { it.isNotEmpty() } ?: return null
            // Only answer password-shaped prompts; anything else is declined.
            if (prompt == null) return emptyArray()
            // Prompts ["Password: "] get [password]; ["Password:", "Verification code:"] returns
            // null, because the second prompt has no "assword".
            return if (prompt.all { it.contains("assword", ignoreCase = true) }) {
                Array(prompt.size) { password }
            } else null
        }
    }
}
