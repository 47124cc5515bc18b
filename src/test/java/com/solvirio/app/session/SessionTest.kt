/*
 * Robolectric tests of SessionManager's tabs against the local SSH server. They cover typing and
 * listing, bell and tmux-passed notifications, the foreground service's disconnect-all action, and
 * restoring tabs in a new manager. Each test opens live tabs with random session names. Each test
 * ends or kills those sessions before it returns, so none is left on the server.
 */
package com.solvirio.app.session

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Vibrator
import com.solvirio.app.R
import com.solvirio.appWithLocalHost
import com.solvirio.core.RemoteTerminal.State
import com.solvirio.endTab
import com.solvirio.eventually
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own app and saved
     * host.
     */
    private val ctx = appWithLocalHost()
    private val app = ctx.first
    private val host = ctx.second

    /**
     * The number is below 2^30, so it takes at most six base-36 digits after the "t".
     */
    private fun name() = "t" + Random.nextInt(1 shl 30).toString(36)

    /**
     * Opens a tab with no third argument and waits until its remote terminal is LIVE.
     */
    private fun live(name: String = name()) =
        app.sessions.openTab(host, name, null).also { t -> eventually { t.remote.state == State.LIVE } }

    /**
     * Asks the server afresh through the host's connection each time, so a kill made just before
     * shows at once.
     */
    private fun listed(name: String) = app.sessions.connection(host).listSessions().any { it.name == name }

    @Test
    fun tabTypesAndIsListedUntilKilled() {
        val tab = live()
        val word = "hi-" + name()
        tab.session.write("echo $word\r")
        // Waits for a line equal to the word alone: the typed command line also holds the word,
        // but with "echo " in front.
        eventually { tab.session.emulator!!.getScreenText().lines().any { it.trim() == word } }
        assertTrue(listed(tab.sessionName))
        app.sessions.closeTab(tab, killSession = true)
        // This is checked with no wait, so the test expects the kill to have reached the server by
        // the time `closeTab` returns.
        assertFalse(listed(tab.sessionName))
    }

    @Test
    fun bellNotifiesOnlyForTabsOutOfSight() {
        val (hidden, shown) = live() to live()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun notified(t: Tab) = nm.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == t.title }
        // Byte 7 is BEL, fed in as though the server had sent it.
        hidden.session.append(byteArrayOf(7), 1)
        assertTrue(notified(hidden))
        // The listener names `shown` as the visible tab, so its bell must not notify; the device
        // must still vibrate.
        app.sessions.addListener(object : SessionManager.UiListener { override fun visibleTab() = shown })
        shown.session.append(byteArrayOf(7), 1)
        assertFalse(notified(shown))
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        listOf(hidden, shown).forEach { endTab(app, it) }
    }

    @Test
    fun desktopNotificationThroughTmuxNotifiesForATabOutOfSight() {
        val tab = live()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The command prints tmux's DCS passthrough (ESC P tmux; with the inner ESC doubled),
        // which wraps OSC 9 "build done" ended by BEL, then ESC \ closes it.
        tab.session.write("""printf '\ePtmux;\e\e]9;build done\a\e\\'""" + "\r")
        eventually { nm.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT) == "build done" } }
        endTab(app, tab)
    }

    @Test
    fun serviceDisconnectsAll() {
        val tabs = listOf(live(), live())
        // The service is built from the intent the app last started, so it runs as the app
        // launched it.
        val started = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(SessionService::class.java, started).create().startCommand(0, 0)
        val action = shadowOf(service.get()).lastForegroundNotification.actions
            .single { it.title == app.getString(R.string.disconnect_all) }
        // The disconnect action's saved intent is sent back as a second start command.
        service.withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, 1)
        assertTrue(app.sessions.tabs.isEmpty())
        // Tabs are already gone from the manager, so the server sessions are killed directly
        // rather than by `endTab`.
        tabs.forEach { app.sessions.connection(host).killSession(it.sessionName) }
        service.destroy()
    }

    @Test
    fun tabsComeBackInANewManager() {
        val tabs = listOf(live(), live())
        // A second manager over the same app restores the tabs; their ids and session names must
        // match in the same order.
        val again = SessionManager(app).apply { restoreTabs() }
        assertEquals(tabs.map { it.id to it.sessionName }, again.tabs.map { it.id to it.sessionName })
        val restored = again.tabs.toList()
        again.closeAllTabs()
        // The restored tabs must reach CLOSED before their connection is forgotten and the
        // originals are ended.
        eventually { restored.all { it.remote.state == State.CLOSED } }
        again.forgetConnection(host.id)
        tabs.forEach { endTab(app, it) }
    }
}
