package com.solvirio.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.solvirio.app.R
import com.solvirio.app.SolviRioApp
import com.solvirio.app.session.SessionManager
import com.solvirio.app.session.Tab

/** A tab's scrollback as the server's tmux keeps it, read once when the screen opens. */
class HistoryActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_TAB = "tabId"

        fun open(ctx: Context, tab: Tab) {
            ctx.startActivity(Intent(ctx, HistoryActivity::class.java).putExtra(EXTRA_TAB, tab.id))
        }
    }

    private val app get() = application as SolviRioApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The tab is looked up by id because it may have been closed before this screen opened.
        val tab = app.sessions.tab(intent.getStringExtra(EXTRA_TAB)) ?: run { finish(); return }
        setContentView(R.layout.activity_history)
        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            title = getString(R.string.history)
            subtitle = tab.sessionName
            setNavigationOnClickListener { finish() }
        }
        val progress = findViewById<ProgressBar>(R.id.progress)
        val error = findViewById<TextView>(R.id.error)
        val scroll = findViewById<ScrollView>(R.id.scroll)
        val content = findViewById<TextView>(R.id.content)
        content.typeface = Fonts.terminal(this)
        content.setTextIsSelectable(true)

        progress.visibility = View.VISIBLE
        error.visibility = View.GONE
        val conn = tab.remote.host
        // history runs a command over SSH, which must not block the main thread.
        Thread({
            val result = runCatching { conn.history(tab.sessionName, SessionManager.RESYNC_LINES).trimEnd('\n') }
            runOnUiThread {
                progress.visibility = View.GONE
                result.onSuccess { text ->
                    content.text = text
                    // Posted so the scroll happens after the new text has been laid out.
                    scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
                }.onFailure { e ->
                    error.text = "Could not read the scrollback: ${e.message ?: e}"
                    error.visibility = View.VISIBLE
                }
            }
        }, "tx-history").start()
    }
}
