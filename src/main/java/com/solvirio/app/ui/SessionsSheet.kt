/*
 * Shows a bottom sheet listing one host's remote sessions and turns taps into opened tabs. show()
 * wires the buttons and calls load(), which fetches the session list and then the installed tools
 * on a background thread. It posts the results back to render and renderAgents, or to showError,
 * on the UI thread. render stores remoteNames, which the shell button, the Claude button and the
 * agent chips read when naming a new session. Every opening path goes through open(), which
 * dismisses the sheet before calling onOpened. A long press on a row ends that session: it closes
 * the matching local tab, kills the session on the server, then reloads if the sheet is still up.
 */
package com.solvirio.app.ui

import android.app.Activity
import android.text.format.DateUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.solvirio.app.R
import com.solvirio.app.SolviRioApp
import com.solvirio.app.data.Host
import com.solvirio.app.session.Tab
import com.solvirio.core.Agents
import com.solvirio.core.PermanentError
import com.solvirio.core.RemoteSessionInfo
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException

/**
 * The session list for one host, drawn as a bottom sheet.
 */
class SessionsSheet(
    private val activity: Activity,
    private val host: Host,
    private val onOpened: (Tab) -> Unit,
) {
    private val app = activity.application as SolviRioApp
    private val dialog = BottomSheetDialog(activity)
    /**
     * Inflated without a parent; the dialog becomes its container once show() sets it as content
     * view.
     */
    private val view = activity.layoutInflater.inflate(R.layout.sheet_sessions, null)
    private val list: LinearLayout = view.findViewById(R.id.list)
    private val progress: LinearProgressIndicator = view.findViewById(R.id.progress)
    private val error: TextView = view.findViewById(R.id.error)
    private val errorActions: View = view.findViewById(R.id.errorActions)
    private val empty: TextView = view.findViewById(R.id.empty)
    private val newClaude: MaterialButton = view.findViewById(R.id.newClaude)
    private val newShell: MaterialButton = view.findViewById(R.id.newShell)

    /** The session names from the last list, used when naming new sessions. */
    private var remoteNames: List<String> = emptyList()

    fun show() {
        view.findViewById<TextView>(R.id.title).text = host.title
        view.findViewById<TextView>(R.id.subtitle).text = host.label

        newClaude.setOnClickListener { newClaude() }
        newShell.setOnClickListener {
            // Before the first successful list, remoteNames is empty, so the name is chosen
            // without knowing the server's sessions.
            open(app.sessions.nextSessionName(host, "shell", remoteNames))
        }
        view.findViewById<MaterialButton>(R.id.retry).setOnClickListener { load() }
        view.findViewById<MaterialButton>(R.id.edit).setOnClickListener {
            dialog.dismiss()
            HostEditActivity.open(activity, host.id)
        }

        dialog.setContentView(view)
        dialog.show()
        // load() must follow dialog.show(), because its UI callback drops results whenever the
        // dialog is not showing.
        load()
    }

    /** Opens a new or existing session; a blank command counts as none. */
    private fun open(name: String, command: String? = null, resume: String? = null) {
        // A blank command becomes null, so openTab gets no command rather than an empty one;
        // resume is passed through unchanged.
        val tab = app.sessions.openTab(
            host, name,
            command?.takeIf { it.isNotBlank() },
            resume,
        )
        dialog.dismiss()
        onOpened(tab)
    }

    /**
     * For Claude, a fresh session id is used for both the start and the resume command.
     */
    private fun newClaude() {
        val name = app.sessions.nextSessionName(host, "claude", remoteNames)
        // A blank per-host setting falls back to "claude"; a command that Agents.isClaude rejects
        // is opened as is, with no resume command.
        val command = host.claudeCommand.ifBlank { "claude" }
        if (Agents.isClaude(command)) {
            val sessionId = UUID.randomUUID().toString()
            open(name, Agents.claudeStart(command, sessionId), Agents.claudeResume(command, sessionId))
        } else {
            open(name, command)
        }
    }

    /**
     * Chips for the known agents installed on this host, other than Claude; hidden when there
     * are none.
     */
    private fun renderAgents(installed: List<String>) {
        val group: ChipGroup = view.findViewById(R.id.agents)
        group.removeAllViews()
        // Installed entries are matched by agent id, and Claude is left out because it has its own
        // button; if nothing is left, the chips and their label are hidden.
        val present = Agents.KNOWN.filter { it.id != "claude" && it.id in installed }
        for (agent in present) {
            group.addView(Chip(activity).apply {
                text = agent.label
                // Each chip names its session with the agent id as the prefix, the way the buttons
                // use "shell" and "claude".
                setOnClickListener { open(app.sessions.nextSessionName(host, agent.id, remoteNames), agent.command) }
            })
        }
        group.visibility = if (present.isEmpty()) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.agentsLabel).visibility = if (present.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun load() {
        setBusy(true)
        error.visibility = View.GONE
        errorActions.visibility = View.GONE

        // The connection is fetched on the UI thread; only the blocking calls run on the "tx-list"
        // thread.
        val connection = app.sessions.connection(host)
        Thread({
            val result = runCatching { connection.listSessions() }
            // The tools are only asked for once the list succeeded; a failure there just leaves
            // no agent chips.
            val tools = if (result.isSuccess) runCatching { connection.tools() }.getOrDefault(emptyList()) else emptyList()
            activity.runOnUiThread {
                // A sheet dismissed or an activity finishing during the fetch discards the result,
                // so no views are touched after that.
                if (activity.isFinishing || !dialog.isShowing) return@runOnUiThread
                setBusy(false)
                result.onSuccess {
                    render(it)
                    renderAgents(tools)
                }
                // On failure the previous rows stay in place, and the error text appears with the
                // retry and edit actions.
                result.onFailure { showError(it) }
            }
        }, "tx-list").start()
    }

    private fun setBusy(busy: Boolean) {
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        // The new-session buttons stay disabled while a list is loading, so names are not taken
        // from stale remoteNames.
        newClaude.isEnabled = !busy
        newShell.isEnabled = !busy
    }

    private fun showError(exception: Throwable) {
        // One level of ExecutionException is unwrapped so that the cause's type picks the message.
        // Auth is matched before PermanentError, so it gets the credentials hint.
        val cause = (exception as? ExecutionException)?.cause ?: exception
        error.text = when (cause) {
            is PermanentError.Auth -> "${cause.message}. Check the password or key."
            is PermanentError -> cause.message
            is TimeoutException -> "The server did not answer in time."
            else -> "Could not reach the server: ${cause.message}"
        }
        error.visibility = View.VISIBLE
        errorActions.visibility = View.VISIBLE
    }

    private fun render(sessions: List<RemoteSessionInfo>) {
        // Replaced on every successful list; later naming calls see only these names.
        remoteNames = sessions.map { it.name }
        list.removeAllViews()
        empty.visibility = if (sessions.isEmpty()) View.VISIBLE else View.GONE
        // Read once, so every row's relative time is measured from the same instant.
        val now = System.currentTimeMillis()
        for (session in sessions) {
            val row = activity.layoutInflater.inflate(R.layout.item_session, list, false)
            // The local tab already showing this session, if any.
            val inTab = app.sessions.tabs.firstOrNull {
                it.hostId == host.id && it.sessionName == session.name
            }

            row.findViewById<TextView>(R.id.name).text = session.name
            // Claude sessions show as "Claude Code"; the title is shown only when it contains a
            // space or a non-ASCII character.
            val what = when {
                // Example: command "node" with title "fix login bug" gives "Claude Code"; "node"
                // with a blank title gives "node"; a blank command gives "shell".
                session.command == "claude" || (session.command == "node" && session.title.isNotBlank()) -> "Claude Code"
                session.command.isBlank() -> "shell"
                else -> session.command
            }
            // Example: "build" is hidden, while "fix login bug" (a space) is shown after a " · "
            // separator.
            val title = session.title.takeIf { it.isNotBlank() && (it.contains(' ') || it.any { c -> c.code > 127 }) }
            // activityEpochSec is in seconds, so it is scaled to milliseconds; MINUTE_IN_MILLIS
            // makes minutes the finest unit shown.
            val activeAt = DateUtils.getRelativeTimeSpanString(
                session.activityEpochSec * 1000, now, DateUtils.MINUTE_IN_MILLIS
            ).toString()
            val reach = when (session.clients) {
                0 -> "not open anywhere"
                // With one client, "open here" is chosen when a local tab matches this host and
                // session name; three clients give "open on 3 devices".
                1 -> if (inTab != null) "open here" else "open on 1 device"
                else -> "open on ${session.clients} devices"
            }
            // Example result: "shell" on the first line and "active 5 minutes ago · not open
            // anywhere" on the second.
            row.findViewById<TextView>(R.id.detail).text =
                listOf("$what${title?.let { " · $it" } ?: ""}", "active $activeAt · $reach").joinToString("\n")

            row.findViewById<TextView>(R.id.tag).text = if (inTab != null) "TAB" else ""
            // mutate() keeps the tint on this row's drawable instead of changing a drawable shared
            // with other rows; any attached client gives tx_ok.
            row.findViewById<View>(R.id.dot).background.mutate()
                .setTint(ContextCompat.getColor(activity, if (session.clients > 0) R.color.tx_ok else R.color.tx_text_dim))

            // Opens the existing session by name with no command or resume.
            row.setOnClickListener { open(session.name) }
            row.setOnLongClickListener {
                confirmKill(session)
                true
            }
            list.addView(row)
        }
    }

    /**
     * Errors from killSession are swallowed, so the reload afterwards shows whatever the server
     * now reports. The reload runs only while this sheet is still showing.
     */
    private fun confirmKill(session: RemoteSessionInfo) {
        MaterialAlertDialogBuilder(activity)
            .setTitle("End ${session.name}?")
            .setMessage("This stops ${session.command.ifBlank { "the shell" }} on the server.")
            .setPositiveButton(R.string.end_session) { _, _ ->
                // Close the local tab first, then end the session on the server.
                app.sessions.tabs
                    .firstOrNull { it.hostId == host.id && it.sessionName == session.name }
                    ?.let { app.sessions.closeTab(it, false) }

                val connection = app.sessions.connection(host)
                Thread({
                    runCatching { connection.killSession(session.name) }
                    activity.runOnUiThread { if (dialog.isShowing) load() }
                }, "tx-kill").start()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
