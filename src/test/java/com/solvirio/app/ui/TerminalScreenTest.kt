/*
 * Robolectric tests of TerminalActivity on a live tab: typing through the view's input connection,
 * the CTRL extra key, and the history screen showing what the session printed. `onTerminal` opens
 * a tab and starts the activity on it, then waits for a prompt before running the test. Its
 * finally block always ends the tab.
 */
package com.solvirio.app.ui

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.solvirio.all
import com.solvirio.app.R
import com.solvirio.app.SolviRioApp
import com.solvirio.app.session.Tab
import com.solvirio.appWithLocalHost
import com.solvirio.endTab
import com.solvirio.eventually
import com.solvirio.liveTab
import com.termux.view.TerminalView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TerminalScreenTest {
    /** Runs [test] on TerminalActivity showing a live tab at its shell prompt, then ends the tab. */
    private fun onTerminal(test: (SolviRioApp, Tab, TerminalActivity) -> Unit) {
        val (app, host) = appWithLocalHost()
        val tab = liveTab(app, host)
        try {
            val intent = Intent(app, TerminalActivity::class.java).putExtra(TerminalActivity.EXTRA_TAB, tab.id)
            val term = Robolectric.buildActivity(TerminalActivity::class.java, intent).setup().get()
            // A "$" on screen is taken as the shell prompt, so typing starts only once the shell
            // is ready.
            eventually { "$" in screen(tab) }
            test(app, tab, term)
        } finally {
            endTab(app, tab)
        }
    }

    /**
     * The screen text is read from the tab's emulator, not from the view.
     */
    private fun screen(tab: Tab) = tab.session.emulator.screenText

    /** Types [text] as the soft keyboard does. */
    private fun type(term: TerminalActivity, text: String) =
        term.findViewById<TerminalView>(R.id.terminal).onCreateInputConnection(EditorInfo()).commitText(text, 1)

    @Test
    fun ctrlExtraKeyThenLetterSendsControlCode() = onTerminal { _, tab, term ->
        type(term, "cat -v\n")
        // `cat -v` prints control characters in caret form, so CTRL followed by "a" must come back
        // as ^A.
        term.findViewById<View>(R.id.extraKeys).all().filterIsInstance<TextView>().single { it.text == "CTRL" }.performClick()
        type(term, "a\n")
        eventually { "^A" in screen(tab) }
    }

    @Test
    fun historyShowsWhatTheSessionPrinted() = onTerminal { _, tab, term ->
        type(term, "echo MARK$((6*7))\n")
        // The shell turns $((6*7)) into 42, so MARK42 appears only in the output, never in the
        // echoed command.
        eventually { "MARK42" in screen(tab) }
        term.findViewById<View>(R.id.btnHistory).performClick()
        // The History button starts HistoryActivity, built here from the terminal's last started
        // intent.
        val history = Robolectric.buildActivity(HistoryActivity::class.java, shadowOf(term).nextStartedActivity).setup().get()
        eventually { "MARK42" in history.findViewById<TextView>(R.id.content).text }
    }
}
