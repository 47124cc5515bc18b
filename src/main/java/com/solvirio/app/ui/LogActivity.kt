/*
 * Shows the connection log kept by `app.sessions` in one selectable monospaced TextView, with
 * toolbar items to copy it or clear it. `onCreate` sets up the toolbar and its menu, then calls
 * `render`. `render` rebuilds the content from `logText()` on every call, so the view shows the
 * log as it is at that moment.
 */
package com.solvirio.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.solvirio.app.R
import com.solvirio.app.SolviRioApp

/** The connection log that SessionManager keeps in memory, for copying into a bug report. */
class LogActivity : AppCompatActivity() {

    private val app get() = application as SolviRioApp
    private lateinit var content: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        content = findViewById(R.id.content)
        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            title = getString(R.string.connection_log)
            setNavigationOnClickListener { finish() }
            // Item ids 1–2 must match the when branches below.
            menu.add(0, 1, 0, "Copy")
            menu.add(0, 2, 0, "Clear")
            setOnMenuItemClickListener {
                when (it.itemId) {
                    1 -> {
                        // Copy puts the log's current text on the clipboard as plain text, reading
                        // it afresh rather than taking it from the view.
                        getSystemService(ClipboardManager::class.java)
                            .setPrimaryClip(ClipData.newPlainText("Connection log", app.sessions.logText()))
                        Toast.makeText(this@LogActivity, "Log copied", Toast.LENGTH_SHORT).show()
                    }
                    // After clearing, `render` runs again, so the screen switches to "No entries"
                    // at once.
                    2 -> { app.sessions.clearLog(); render() }
                }
                // Returning true marks every menu click as handled, including ids other than 1 and
                // 2.
                true
            }
        }
        render()
    }

    /**
     * Converts dp to pixels and truncates the result: 12 dp at density 2.75 gives 33.0, which
     * becomes 33.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun render() {
        content.removeAllViews()
        content.addView(TextView(this).apply {
            // An empty log shows "No entries"; ScreensTest expects exactly this text after Clear.
            text = app.sessions.logText().ifEmpty { "No entries" }
            typeface = Fonts.terminal(this@LogActivity)
            textSize = 12f
            setTextColor(getColor(R.color.tx_text))
            setTextIsSelectable(true)
            setPadding(dp(12), dp(8), dp(12), dp(8))
        }, LinearLayout.LayoutParams(-1, -2))
    }
}
