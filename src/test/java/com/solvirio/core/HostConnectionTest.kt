/*
 * TestEnv supplies ConnectionEnv for plain JVM tests. It uses real sockets and an in-memory
 * host-key map, pinned by default to LocalServer's key, and a confirm hook that counts calls and
 * answers with trust. HostConnectionTest opens connections to LocalServer, records each in opened,
 * and shuts them all down after every test. The tests cover command results, refused logins,
 * first-use and changed host keys, key-based login, and TxHelper.parseList.
 */
package com.solvirio.core

import com.solvirio.LocalServer
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ExecutionException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The app's environment for plain JVM tests: host keys in a map, new keys trusted per [trust]. */
class TestEnv(override val helperSocket: String = "solvirio", pinned: KnownKey? = LocalServer.hostKey) :
    ConnectionEnv {
    /**
     * With pinned null the map starts empty, so the first connection must ask through
     * confirmNewHostKey.
     */
    val keys = HashMap<String, KnownKey>().apply { pinned?.let { put(LocalServer.hostPort, it) } }
    /**
     * Volatile, because the connection reads these from its control thread while the test thread
     * sets them.
     */
    @Volatile var trust = true
    @Volatile var asks = 0
    override fun networkAvailable() = true
    override fun networkName() = "test"
    override fun openSocket(host: String, port: Int, timeoutMs: Int) =
        Socket().apply { connect(InetSocketAddress(host, port), timeoutMs) }
    override val log = Log { level, msg -> println("$level $msg") }
    override fun knownHostKey(hostPort: String) = keys[hostPort]
    override fun saveHostKey(hostPort: String, key: KnownKey) { keys[hostPort] = key }
    /**
     * Each call counts as one ask and answers with the current trust; storing a key happens only
     * through saveHostKey.
     */
    override fun confirmNewHostKey(hostPort: String, key: KnownKey): Boolean { asks++; return trust }
}

fun localSpec(password: String? = LocalServer.password, key: String? = null) =
    HostSpec("core", LocalServer.host, LocalServer.port, LocalServer.user, password, key)

class HostConnectionTest {
    private val opened = mutableListOf<HostConnection>()
    private fun conn(env: TestEnv = TestEnv(), spec: HostSpec = localSpec()) =
        HostConnection(spec, env).also { opened += it }

    /** HostConnection.exec runs on its control thread, which wraps what the login threw. */
    private fun failure(c: HostConnection): Throwable? =
        try { c.exec("true"); null } catch (e: ExecutionException) { e.cause }

    @After fun shutDown() = opened.forEach(HostConnection::shutdown)

    @Test fun passwordLoginRunsCommandAndQuotedTextArrivesUnchanged() {
        // Contains quotes, $, backticks, backslashes, a newline and a tab. printf %s prints its
        // argument unexpanded, so any quoting slip shows up in stdout. Exit 3 and the stderr line
        // check that status and both streams are kept apart.
        val awkward = "it's \"q\" \$HOME `id` \\n \\\\ *\n\ttab '' end\\"
        val r = conn().exec("printf %s ${shellQuote(awkward)}; echo err >&2; exit 3")
        assertEquals(ExecResult(3, awkward, "err\n"), r)
    }

    @Test fun wrongPasswordIsAuthError() {
        val e = failure(conn(spec = localSpec(password = "wrong")))
        assertTrue("$e", e is PermanentError.Auth)
        assertEquals("Login to ${localSpec().label} was refused (wrong password or key)", e!!.message)
    }

    @Test fun newHostKeyIsAskedOnceAndSavedOnlyWhenTrusted() {
        val env = TestEnv(pinned = null).apply { trust = false }
        // Asks: the untrusted try makes 1, the trusted try makes 2 and saves the key, and the
        // now-pinned third connection leaves it at 2.
        assertTrue(failure(conn(env)) is PermanentError.HostKeyRejected)
        assertEquals(1, env.asks)
        assertNull(env.keys[LocalServer.hostPort])
        env.trust = true
        assertNull(failure(conn(env)))
        assertEquals(LocalServer.hostKey, env.keys[LocalServer.hostPort])
        // Pinned now: a new connection does not ask again.
        assertNull(failure(conn(env)))
        assertEquals(2, env.asks)
    }

    @Test fun changedHostKeyIsRefused() {
        // Changing the last byte makes the pinned key differ from the server's. The error must
        // name the server's real fingerprint, and no confirm is asked.
        val blob = LocalServer.hostKey.blob.copyOf().apply { this[size - 1] = (this[size - 1] + 1).toByte() }
        val env = TestEnv(pinned = KnownKey.fromBlob(blob))
        val e = failure(conn(env))
        assertTrue("$e", e is PermanentError.HostKeyChanged)
        assertTrue(e!!.message!!.contains(LocalServer.hostKey.fingerprint))
        assertEquals(0, env.asks)
    }

    @Test fun generatedKeyInstalledThenLogsInWithoutPassword() {
        // The nanoTime suffix makes the comment unique, so the sed in finally deletes only this
        // key's line.
        val comment = "core-test-${System.nanoTime()}"
        val key = Keys.generateEd25519(comment)
        val byPassword = conn()
        assertTrue(byPassword.exec(Keys.installCommand(key.info.publicLine)).stdout.contains("KEYOK"))
        try {
            assertEquals("hi\n", conn(spec = localSpec(password = null, key = key.privateKey)).exec("echo hi").stdout)
        } finally {
            byPassword.exec("sed -i '/ $comment\$/d' ~/.ssh/authorized_keys")
        }
    }

    @Test fun parseListKeepsTabsInTitleSkipsShortLinesAndSortsByActivity() {
        // The "a" line keeps its extra tab inside the title, the three-field line and the empty
        // line are skipped, and "b" gets an empty title. In the result, "b" comes first although
        // it came last in the input.
        val out = "a\t1\t5\t0\tbash\t1\tti\ttle\n" + "short\t1\t2\n\n" + "b\t2\t9\t1\tvim\t2\n"
        assertEquals(
            listOf(RemoteSessionInfo("b", 2, 9, 1, "vim", 2, ""), RemoteSessionInfo("a", 1, 5, 0, "bash", 1, "ti\ttle")),
            TxHelper.parseList(out),
        )
    }
}
