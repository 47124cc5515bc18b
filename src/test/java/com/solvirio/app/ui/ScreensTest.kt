/*
 * Robolectric tests of the app's screens, driven by clicks and menu actions. They cover the host
 * list and its empty state, the host form's checks and default port, and the host menu's duplicate
 * and delete. They also cover the sessions sheet opening a new shell in TerminalActivity, a
 * settings switch that persists, and the log screen's Clear. Each test builds fresh activities and
 * checks an action both on screen and in `app.store`.
 */
package com.solvirio.app.ui

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputLayout
import com.solvirio.all
import com.solvirio.app.R
import com.solvirio.app.SolviRioApp
import com.solvirio.appWithLocalHost
import com.solvirio.device.AndroidKeyStoreStandIn
import com.solvirio.core.Level
import com.solvirio.core.RemoteTerminal
import com.solvirio.endTab
import com.solvirio.eventually
import com.solvirio.liveTab
import com.solvirio.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * A getter, so the application is looked up each time, for the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication() as SolviRioApp

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Picks item [id] of the host menu of the list's first host row. */
    private fun hostMenu(main: MainActivity, id: Int) {
        // `findViewById` returns the first match in the tree, so this targets the first host row's
        // button.
        main.findViewById<View>(R.id.more).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's listener is called directly with the item, as a tap on it would call it.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
    }

    @Test
    fun serverListShowsHostsOrEmptyState() {
        AndroidKeyStoreStandIn.install()
        assertEquals(View.VISIBLE, main().findViewById<View>(R.id.empty).visibility)
        // A new MainActivity is built after the save, so its list reads the saved host.
        val (_, host) = appWithLocalHost("box")
        val list = main()
        assertEquals(View.GONE, list.findViewById<View>(R.id.empty).visibility)
        val text = list.findViewById<View>(R.id.content).texts()
        // The screen text is the failure message, so a failing run shows what was listed.
        assertTrue(text, "box" in text && host.label in text)
    }

    @Test
    fun hostEditValidatesAndSaves() {
        AndroidKeyStoreStandIn.install()
        val edit = Robolectric.buildActivity(HostEditActivity::class.java).setup().get()
        val save = edit.findViewById<View>(R.id.save)
        // Fields are checked in turn: with everything empty the host reports "Required"; once the
        // host is filled, the user does.
        save.performClick()
        assertEquals("Required", edit.findViewById<TextInputLayout>(R.id.hostLayout).error)
        edit.findViewById<EditText>(R.id.host).setText("example.org")
        save.performClick()
        assertEquals("Required", edit.findViewById<TextInputLayout>(R.id.userLayout).error)
        edit.findViewById<EditText>(R.id.user).setText("bob")
        // An empty port field is saved as 22, as asserted below.
        edit.findViewById<EditText>(R.id.port).setText("")
        save.performClick()
        assertTrue(edit.isFinishing)
        assertEquals(22, app.store.hosts().single().port)
        assertTrue("bob@example.org" in main().findViewById<View>(R.id.content).texts())
    }

    @Test
    fun duplicateAddsACopyAndDeleteRemovesTheHost() {
        val (app, host) = appWithLocalHost("box")
        val main = main()
        // Item 2 duplicates the host, adding "box (copy)" after the original; item 3 deletes it
        // once the dialog is confirmed.
        hostMenu(main, 2)
        assertEquals(listOf("box", "box (copy)"), app.store.hosts().map { it.title })
        hostMenu(main, 3)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        eventually { app.store.host(host.id) == null }
        val lines = main.findViewById<View>(R.id.content).texts().lines()
        // Whole lines are compared, since "box" is also a substring of "box (copy)".
        assertTrue("box (copy)" in lines && "box" !in lines)
    }

    @Test
    fun sessionsSheetListsSessionsAndOpensANewShell() {
        val (app, host) = appWithLocalHost()
        val old = liveTab(app, host)
        val main = main()
        (main.findViewById<View>(R.id.more).parent as View).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        // The sheet fills in from the server, so the old session's name appears only after
        // polling.
        eventually { old.sessionName in sheet.findViewById<LinearLayout>(R.id.list).texts() }
        sheet.findViewById<View>(R.id.newShell).performClick()
        val intent = shadowOf(main).nextStartedActivity
        // The new tab's id travels as EXTRA_TAB in the intent that the sheet started.
        val tab = app.sessions.tab(intent.getStringExtra(TerminalActivity.EXTRA_TAB))!!
        assertTrue(tab.sessionName.startsWith("shell-"))
        val term = Robolectric.buildActivity(TerminalActivity::class.java, intent).setup().get()
        // Exactly one label in the tab strip is selected, and it must be the new tab's.
        val shown = term.findViewById<View>(R.id.tabStrip).all().filterIsInstance<TextView>().single { it.isSelected }
        assertEquals(tab.sessionName, shown.text)
        eventually { tab.remote.state == RemoteTerminal.State.LIVE }
        endTab(app, tab)
        endTab(app, old)
    }

    @Test
    fun settingsToggleIsKept() {
        val switch = { a: SettingsActivity ->
            a.findViewById<View>(R.id.content).all().filterIsInstance<MaterialSwitch>()
                .single { it.text == "Back button sends Esc" }
        }
        val first = switch(Robolectric.buildActivity(SettingsActivity::class.java).setup().get())
        assertFalse(first.isChecked)
        first.performClick()
        assertTrue(app.store.settings.backIsEscape)
        // A second SettingsActivity reads the saved value, so a checked switch shows the toggle
        // persisted.
        assertTrue(switch(Robolectric.buildActivity(SettingsActivity::class.java).setup().get()).isChecked)
    }

    @Test
    fun logShowsLinesAndClears() {
        app.sessions.log(Level.INFO, "marker line")
        val log = Robolectric.buildActivity(LogActivity::class.java).setup().get()
        assertTrue("marker line" in log.findViewById<View>(R.id.content).texts())
        // Item 2 is Clear, matching LogActivity's menu ids.
        log.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(2, 0)
        assertEquals("", app.sessions.logText())
        // After Clear, "No entries" is the only text in the content.
        assertEquals("No entries", log.findViewById<View>(R.id.content).texts())
    }
}
