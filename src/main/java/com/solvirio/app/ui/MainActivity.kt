/*
 * Shows the configured hosts in one vertical container, headed by an optional update row and a
 * summary row for open tabs, and rebuilds them all through render(). The activity registers as the
 * session manager's UI listener and as a network listener only between onStart and onStop. Tab
 * changes, a changed update check result, and duplicating or deleting a host all lead back to
 * render(). Network changes refresh only the subtitle. Each host row opens a sessions sheet, and
 * its popup menu edits, duplicates or deletes the host through the store and the session manager.
 */
package com.solvirio.app.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.solvirio.app.BuildConfig
import com.solvirio.app.R
import com.solvirio.app.SolviRioApp
import com.solvirio.app.data.Host
import com.solvirio.app.net.NetworkMonitor
import com.solvirio.app.session.SessionManager
import com.solvirio.app.session.Tab
import com.solvirio.app.update.Updates
import com.solvirio.core.RemoteTerminal
import java.util.UUID

/** The server list: every host you configured and the tabs open on it. */
class MainActivity : AppCompatActivity(), SessionManager.UiListener {

    /**
     * The cast runs on every access, so the manifest's application class must be SolviRioApp or
     * each use throws ClassCastException.
     */
    private val app get() = application as SolviRioApp
    /**
     * Holds every dynamic row. render() removes all its children each time, so any view added here
     * from elsewhere would be wiped on the next render.
     */
    private lateinit var content: LinearLayout
    private lateinit var toolbar: MaterialToolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        content = findViewById(R.id.content)
        toolbar = findViewById(R.id.toolbar)
        // The ids 1 to 4 are matched by the when below, so a new item needs its own id and branch.
        // The listener returns true for any id, marking the click as handled.
        toolbar.menu.add(0, 1, 0, R.string.keys)
        toolbar.menu.add(0, 2, 0, R.string.settings)
        toolbar.menu.add(0, 3, 0, R.string.connection_log)
        toolbar.menu.add(0, 4, 0, R.string.about)
        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                1 -> startActivity(Intent(this, KeysActivity::class.java))
                2 -> startActivity(Intent(this, SettingsActivity::class.java))
                3 -> startActivity(Intent(this, LogActivity::class.java))
                4 -> about()
            }
            true
        }
        // Passing a null id opens the editor without a host, unlike the host menu, which passes
        // h.id.
        findViewById<ExtendedFloatingActionButton>(R.id.fab)
            .setOnClickListener { HostEditActivity.open(this, null) }

        // Runs in onCreate, which comes before the first render() in onStart.
        app.sessions.restoreTabs()

        askForNotifications()
    }

    override fun onStart() {
        super.onStart()
        app.sessions.addListener(this)
        app.network.addListener(netListener)
        // The row is drawn first from Updates.available, then the check's callback redraws only
        // when the versionCode differs. Shown 12 and found 12 means no redraw. Found null while 12
        // is shown clears the row. If both are null, nothing changes.
        update = Updates.available(app)
        render()
        Updates.check(app, false) { found, _ ->
            if (found?.versionCode != update?.versionCode) {
                update = found
                render()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // This pairs with the adds in onStart. Without it, a stopped activity would keep receiving
        // callbacks and stay referenced by both managers.
        app.sessions.removeListener(this)
        app.network.removeListener(netListener)
    }

    /**
     * With a network name N: 0 tabs gives just N, 1 tab gives "N · 1 open tab", and 3 tabs give "N
     * · 3 open tabs".
     */
    private fun updateSubtitle() {
        val open = app.sessions.tabs.size
        toolbar.subtitle = buildString {
            append(app.network.name)
            if (open > 0) append(" · ").append(open).append(" open tab").append(if (open == 1) "" else "s")
        }
    }

    override fun onTabsChanged() = render()
    override fun onTabUpdated(tab: Tab) = render()

    /**
     * runOnUiThread makes the toolbar update run on the UI thread. Only the subtitle is refreshed
     * here, not the rows.
     */
    private val netListener = NetworkMonitor.Listener { _, _ ->
        runOnUiThread { updateSubtitle() }
    }

    /**
     * This is the latest update info. While it is null, render() draws no update row.
     */
    private var update: Updates.Info? = null

    @SuppressLint("SetTextI18n")
    private fun render() {
        updateSubtitle()
        // Rows are rebuilt from scratch in a fixed order: the update row, then the tabs summary,
        // then one row per host.
        content.removeAllViews()

        update?.let { u ->
            val row = layoutInflater.inflate(R.layout.item_open_tabs, content, false)
            row.findViewById<TextView>(R.id.tabsTitle).text = "Update available: Terminal X ${u.versionName}"
            row.findViewById<TextView>(R.id.tabsDetail).text =
                u.notes.ifBlank { "Tap to download. Your servers, keys and tabs are kept." }
            row.findViewById<MaterialButton>(R.id.tabsOpen).apply {
                text = "Download"
                setOnClickListener { Updates.download(this@MainActivity, u) }
            }
            // The whole row and its button both start the same download.
            row.setOnClickListener { Updates.download(this, u) }
            content.addView(row)
        }

        // The tabs that are open right now.
        val tabs = app.sessions.tabs
        if (tabs.isNotEmpty()) {
            val row = layoutInflater.inflate(R.layout.item_open_tabs, content, false)
            // CONNECTING and RECONNECTING both count as reconnecting. For example, tabs in states
            // LIVE, CONNECTING and RECONNECTING give "3 open tabs · 2 reconnecting".
            val reconnecting = tabs.count { it.remote.state == RemoteTerminal.State.RECONNECTING || it.remote.state == RemoteTerminal.State.CONNECTING }
            row.findViewById<TextView>(R.id.tabsTitle).text =
                "${tabs.size} open tab${if (tabs.size == 1) "" else "s"}" +
                if (reconnecting > 0) " · $reconnecting reconnecting" else ""
            row.findViewById<TextView>(R.id.tabsDetail).text =
                tabs.joinToString("  ·  ") { it.title }
            // One listener is shared by the row and its button. It opens TerminalActivity without
            // naming a tab.
            val openThem = View.OnClickListener {
                startActivity(Intent(this, TerminalActivity::class.java))
            }
            row.setOnClickListener(openThem)
            row.findViewById<MaterialButton>(R.id.tabsOpen).setOnClickListener(openThem)
            content.addView(row)
        }

        val hosts = app.store.hosts()
        // The empty view depends only on the host list, so it shows when there are no hosts even
        // if tabs are open.
        findViewById<View>(R.id.empty).visibility = if (hosts.isEmpty()) View.VISIBLE else View.GONE
        for (host in hosts) content.addView(hostRow(host))
    }

    @SuppressLint("SetTextI18n")
    private fun hostRow(h: Host): View {
        val row = layoutInflater.inflate(R.layout.item_host, content, false)
        // The first character is uppercased, and an empty title falls back to "?".
        row.findViewById<TextView>(R.id.avatar).text = h.title.firstOrNull()?.uppercase() ?: "?"
        row.findViewById<TextView>(R.id.name).text = h.title
        row.findViewById<TextView>(R.id.address).text =
            "${h.label}${if (h.auth == "key") "  🔑" else ""}"

        // Status has a fixed priority: a failed tab first, then the tab count, then missing tmux.
        // If none applies, the status view keeps its layout defaults.
        val tabs = app.sessions.tabs.filter { it.hostId == h.id }
        val remote = app.sessions.existingConnection(h.id)
        val status = row.findViewById<TextView>(R.id.status)
        // The first failed tab's detail is shown even when other tabs of this host are live.
        val failed = tabs.firstOrNull { it.remote.state == RemoteTerminal.State.FAILED }
        when {
            failed != null -> {
                status.text = failed.remote.detail
                // Colors are set only in the error and warning branches. Each row is freshly
                // inflated, so no color carries over from a previous render.
                status.setTextColor(ContextCompat.getColor(this, R.color.tx_error))
                status.visibility = View.VISIBLE
            }
            tabs.isNotEmpty() -> {
                val live = tabs.count { it.remote.state == RemoteTerminal.State.LIVE }
                // For example, 2 live out of 3 tabs gives "2 of 3 tabs connected", followed by " ·
                // " and the first non-null network among the tabs, if there is one.
                status.text = "$live of ${tabs.size} tab${if (tabs.size == 1) "" else "s"} connected" +
                    (tabs.firstNotNullOfOrNull { it.remote.network }?.let { " · $it" } ?: "")
                status.visibility = View.VISIBLE
            }
            // This matches only when a connection exists and reports hasTmux as false. A null
            // connection skips the branch.
            remote?.hasTmux == false -> {
                status.text = "tmux is missing on this server: sessions there will not survive network changes"
                status.setTextColor(ContextCompat.getColor(this, R.color.tx_warn))
                status.visibility = View.VISIBLE
            }
        }

        // Choosing a tab in the sheet opens it in TerminalActivity.
        row.setOnClickListener { SessionsSheet(this, h) { tab -> TerminalActivity.open(this, tab) }.show() }
        row.findViewById<ImageButton>(R.id.more).setOnClickListener { anchor -> hostMenu(h, anchor) }
        // A long press anchors the menu to the row's more button and returns true to consume the
        // press.
        row.setOnLongClickListener { hostMenu(h, row.findViewById(R.id.more)); true }
        return row
    }

    private fun hostMenu(h: Host, anchor: View) {
        val menu = PopupMenu(this, anchor)
        menu.menu.add(0, 1, 0, R.string.edit_host)
        menu.menu.add(0, 2, 0, "Duplicate")
        menu.menu.add(0, 3, 0, R.string.delete)
        menu.setOnMenuItemClickListener {
            when (it.itemId) {
                1 -> HostEditActivity.open(this, h.id)
                2 -> {
                    // The fresh UUID makes saveHost store a new host rather than overwrite the
                    // original. The name is built from title, not name, and lastUsed is reset to
                    // 0.
                    app.store.saveHost(h.copy(id = UUID.randomUUID().toString(), name = "${h.title} (copy)", lastUsed = 0L))
                    render()
                }
                // Deletion runs in order: close this host's tabs, forget its connection, delete
                // the stored host, then redraw. filter builds a new list, so closing tabs does not
                // change the list being iterated.
                3 -> MaterialAlertDialogBuilder(this)
                    .setTitle("Delete ${h.title}?")
                    .setMessage("Its saved password and open tabs are removed from this phone. Sessions on the server keep running.")
                    .setPositiveButton(R.string.delete) { _, _ ->
                        app.sessions.tabs.filter { it.hostId == h.id }.forEach { app.sessions.closeTab(it, false) }
                        app.sessions.forgetConnection(h.id)
                        app.store.deleteHost(h.id)
                        render()
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
            true
        }
        menu.show()
    }

    /** Ask once for the notification permission on Android 13 and later. */
    private fun askForNotifications() {
        // The flag is set only when a request is actually made, and before it, so a denial or
        // dismissal is never asked again. An already granted permission returns without setting
        // the flag.
        if (Build.VERSION.SDK_INT < 33 || app.store.settings.askedNotifications) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) return
        app.store.settings.askedNotifications = true
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    /**
     * The title takes its version from BuildConfig.VERSION_NAME. The dialog has only an OK button,
     * which just dismisses it.
     */
    private fun about() {
        MaterialAlertDialogBuilder(this)
            .setTitle("Terminal X ${BuildConfig.VERSION_NAME}")
            .setMessage(
                "Every tab is a tmux session on the server (via ~/.solvirio/bin/tx, installed on first connect). " +
                    "Programs run under tmux, not under the SSH connection, so a dropped connection never reaches them.\n\n" +
                    "When Android switches between Wi-Fi and mobile data, Terminal X opens a new connection on the new " +
                    "network at once and re-attaches every tab, usually in about a second. Dead connections that Android " +
                    "does not report are caught by keepalives within about 15 seconds. Keys you type during a switch are " +
                    "held and sent once the session is back.\n\n" +
                    "From a computer: ssh to the server, then\n" +
                    "  sh ~/.solvirio/bin/tx attach claude-1\n\n" +
                    "Updates: https://solvirio.example\n\n" +
                    "Built on Termux's terminal emulator (Apache-2.0), JSch (BSD), BouncyCastle (MIT), " +
                    "JetBrains Mono and Noto Sans Symbols 2 (OFL), GNU FreeMono (GPL with font exception)."
            )
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Always null, since this screen shows no terminal tab.
     */
    override fun visibleTab(): Tab? = null
}
