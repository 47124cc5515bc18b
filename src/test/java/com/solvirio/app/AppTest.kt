/*
 * Robolectric tests of the app against the local SSH server. The first checks that a saved host
 * turns into a connection spec with its password decrypted. The second checks that a live tab
 * moves to a new link when a Wi-Fi network appears, with its scrollback rebuilt there. The third
 * checks that the host key prompt hands the user's button back as a boolean to a waiting
 * background thread. Each test starts from `appWithLocalHost`, so the server's key is already
 * trusted and one password host is saved.
 */
package com.solvirio.app

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.solvirio.LocalServer
import com.solvirio.app.data.Crypto
import com.solvirio.app.ui.HostKeyPrompt
import com.solvirio.app.ui.MainActivity
import com.solvirio.appWithLocalHost
import com.solvirio.core.RemoteTerminal.State
import com.solvirio.endTab
import com.solvirio.eventually
import com.termux.terminal.TerminalEmulator
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun savedHostGivesItsSpec() {
        val (app, host) = appWithLocalHost()
        val back = app.store.hosts().single { it.id == host.id }
        // `passwordEnc` holds the password encrypted; decrypting the stored copy must give back
        // the server's plain password.
        assertEquals(LocalServer.password, Crypto.decrypt(back.passwordEnc!!))
        val spec = app.store.spec(back)
        assertEquals(
            listOf(LocalServer.host, LocalServer.port, LocalServer.user, LocalServer.password),
            listOf(spec.host, spec.port, spec.user, spec.password),
        )
    }

    /** A new default network moves the live tab to a new link; its scrollback is rebuilt there. */
    @Test
    fun networkChangeReattachesTabs() {
        val (app, host) = appWithLocalHost()
        // A base-36 nanoTime keeps the session name apart from those left by earlier runs.
        val name = "t" + System.nanoTime().toString(36)
        val tab = app.sessions.openTab(host, name, null)
        eventually { tab.remote.state == State.LIVE }
        // The tab must not already report Wi-Fi, or the later check could not show a change.
        assertNotEquals("Wi-Fi", tab.remote.network)
        tab.session.write("seq 1 300\r")
        val emu = tab.session.emulator!!
        val looper = shadowOf(Looper.getMainLooper())
        // Let the first attach's rebuild finish, then forget the scrollback.
        eventually { looper.idleFor(Duration.ofMillis(500)); "rebuilt scrollback of $name" in app.sessions.logText() }
        // An empty history sized to the emulator's columns and rows wipes the transcript, so any
        // "1" found later can only come from the rebuild after the move.
        tab.session.replaceTranscript(TerminalEmulator.parseHistory(ByteArray(0), emu.mColumns, emu.mRows, 1))

        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetwork.newInstance(4242)
        // Each callback registered with ConnectivityManager is told that network 4242 now has
        // Wi-Fi transport.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(wifi, caps) }
        eventually {
            looper.idleFor(Duration.ofMillis(500))
            // The remote state must be LIVE again and the network "Wi-Fi" before the scrollback is
            // searched.
            tab.remote.network == "Wi-Fi" && tab.remote.state == State.LIVE &&
                (1..emu.transcriptRows).any { emu.getRowText(-it).trim() == "1" }
        }
        endTab(app, tab)
    }

    @Test
    fun hostKeyPromptAsksOnResumedActivity() {
        val (app, _) = appWithLocalHost()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The prompt runs twice: the positive button must answer true, the negative one false.
        for ((button, expected) in listOf(DialogInterface.BUTTON_POSITIVE to true, DialogInterface.BUTTON_NEGATIVE to false)) {
            // The dialog showing before the question is remembered, so the wait can tell the new
            // dialog from the first round's.
            val before = ShadowDialog.getLatestDialog()
            var answer: Boolean? = null
            // `ask` blocks until answered, so it runs on its own thread while the test clicks on
            // the main thread.
            val asker = thread { answer = HostKeyPrompt.ask(app, "example.invalid:22", LocalServer.hostKey) }
            eventually { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            // The dialog's buttons answer through the main looper.
            eventually { !asker.isAlive }
            assertEquals(expected, answer)
        }
    }
}
