package com.solvirio

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solvirio.app.SolviRioApp
import com.solvirio.app.data.Crypto
import com.solvirio.app.data.Host
import com.solvirio.app.session.Tab
import com.solvirio.core.KnownKey
import com.solvirio.core.RemoteTerminal
import com.solvirio.device.AndroidKeyStoreStandIn
import java.io.File
import java.util.Base64
import java.util.Properties
import java.util.UUID
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The local SSH server that scripts/sshd.sh starts, as sshd.properties describes it. */
object LocalServer {
    private val p = Properties().apply { File("sshd.properties").inputStream().use { load(it) } }
    val host: String = p.getProperty("host")
    val port: Int = p.getProperty("port").toInt()
    val user: String = p.getProperty("user")
    val password: String = p.getProperty("password")
    val hostPort get() = "$host:$port"

    /** The server's host key, read from the public half that sshd.sh made. */
    val hostKey: KnownKey by lazy {
        val blob = File(p.getProperty("hostkey") + ".pub").readText().trim().split(' ')[1]
        KnownKey.fromBlob(Base64.getDecoder().decode(blob))
    }
}

/** Polls [cond] for up to [timeoutMs]; under Robolectric it runs the main looper in between. */
fun eventually(timeoutMs: Long = 20_000, robolectric: Boolean = true, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        if (robolectric) shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) fail("condition not met within $timeoutMs ms")
        Thread.sleep(50)
    }
}

/**
 * The app as Robolectric started it, with the device's key store, the local server's host key
 * already trusted and one saved host that logs in to it by password.
 */
fun appWithLocalHost(name: String = "local"): Pair<SolviRioApp, Host> {
    AndroidKeyStoreStandIn.install()
    val app = RuntimeEnvironment.getApplication() as SolviRioApp
    app.store.saveKnownHost(LocalServer.hostPort, LocalServer.hostKey)
    val host = Host(
        name = name, host = LocalServer.host, port = LocalServer.port, user = LocalServer.user,
        passwordEnc = Crypto.encrypt(LocalServer.password),
    )
    app.store.saveHost(host)
    return app to host
}

/** This view and every view under it. */
fun View.all(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

/** The texts of the TextViews under this view, one a line. */
fun View.texts(): String = all().filterIsInstance<TextView>().joinToString("\n") { it.text }

/** A tab on a new, uniquely named session of [host], once it is live. */
fun liveTab(app: SolviRioApp, host: Host): Tab {
    val tab = app.sessions.openTab(host, "t" + UUID.randomUUID().toString().take(6), null)
    eventually { tab.remote.state == RemoteTerminal.State.LIVE }
    return tab
}

/** Closes [tab] and waits until its session on the server has ended. */
fun endTab(app: SolviRioApp, tab: Tab) {
    app.sessions.closeTab(tab, killSession = true)
    eventually { "ended session '${tab.sessionName}'" in app.sessions.logText() }
}
