/*
 * Runs the terminal screen for remote sessions owned by the app's session manager. onCreate
 * restores the tabs and picks one, and show attaches that tab's TerminalSession to the
 * TerminalView. The SessionManager.UiListener callbacks, registered only between onStart and
 * onStop, then repaint the tab strip, the banner and the screen as connections change. Keys from
 * the extra-keys row, the compose bar and the view's own client callbacks all go through the
 * shared Ctrl/Alt state, which takeCtrl and takeAlt consume. The current tab, the modifier states
 * and the resumed flag are activity fields shared by all these paths.
 */
package com.solvirio.app.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.solvirio.app.R
import com.solvirio.app.SolviRioApp
import com.solvirio.app.session.Notifications
import com.solvirio.app.session.SessionManager
import com.solvirio.app.session.SessionService
import com.solvirio.app.session.Tab
import com.solvirio.core.RemoteTerminal
import com.termux.terminal.TerminalSession
import com.termux.view.TerminalView
import com.termux.view.TerminalViewClient
import java.util.Locale

/**
 * The terminal screen: one session rendered at a time in a Termux [TerminalView], with a tab strip,
 * a connection banner, extra modifier keys, a compose bar and a font control that also answers
 * pinch zoom (`onScale`).
 */
class TerminalActivity : AppCompatActivity(), SessionManager.UiListener, TerminalViewClient {

    /**
     * These getters are re-read through the Application on every access, so they always reflect
     * the app's current session manager and settings store.
     */
    private val app get() = application as SolviRioApp
    private val sessions get() = app.sessions
    private val settings get() = app.store.settings
    /**
     * Main-thread handler, used only for the delayed tab-strip repaint in onScreenChanged.
     */
    private val ui = Handler(Looper.getMainLooper())

    private lateinit var terminalView: TerminalView
    private lateinit var tabStrip: LinearLayout
    private lateinit var tabScroll: HorizontalScrollView
    private lateinit var banner: LinearLayout
    private lateinit var bannerText: TextView
    private lateinit var bannerProgress: ProgressBar
    private lateinit var bannerAction: MaterialButton
    private lateinit var bannerAction2: MaterialButton
    private lateinit var toastView: TextView
    private lateinit var extraKeys: ExtraKeysView
    private lateinit var composeBar: View
    private lateinit var composeInput: EditText

    /**
     * The tab whose session is attached to terminalView; null only until onCreate shows the first
     * tab.
     */
    private var current: Tab? = null
    /**
     * True between onResume and onPause; visibleTab reports a tab only while this is set.
     */
    private var resumed = false
    /**
     * Zero until the first onPause, so the first onResume never triggers a connection check.
     */
    private var pausedAt = 0L

    // Sticky modifiers: a tap arms, a quick second tap locks, another tap clears; an armed one
    // clears after the next key.
    private var ctrl = 0  // 0 off, 1 armed, 2 locked
    /**
     * Same three states as ctrl, advanced by nextModifier and consumed by takeAlt.
     */
    private var alt = 0
    /**
     * Time of the previous tap on each modifier key, compared by nextModifier to detect a double
     * tap.
     */
    private var lastCtrlTap = 0L
    private var lastAltTap = 0L

    // Volume-down acting as Ctrl for the duration of the hold.
    private var volumeDownHeld = false

    // Tabs whose missing tmux the user has dismissed for this Activity.
    private val dismissedWarnings = HashSet<String>()

    // A delayed repaint of the tab strip is already scheduled.
    private var tabRenderPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terminal)

        terminalView = findViewById(R.id.terminal)
        tabStrip = findViewById(R.id.tabStrip)
        tabScroll = findViewById(R.id.tabScroll)
        banner = findViewById(R.id.banner)
        bannerText = findViewById(R.id.bannerText)
        bannerProgress = findViewById(R.id.bannerProgress)
        bannerAction = findViewById(R.id.bannerAction)
        bannerAction2 = findViewById(R.id.bannerAction2)
        toastView = findViewById(R.id.toast)
        extraKeys = findViewById(R.id.extraKeys)
        composeBar = findViewById(R.id.composeBar)
        composeInput = findViewById(R.id.composeInput)

        // The activity is the view's client, so the view asks it for modifier state, key handling
        // and font scaling through the overrides at the end of the class.
        terminalView.setTerminalViewClient(this)
        // The size is converted from the stored sp setting to pixels before it is applied.
        terminalView.setTextSize(textSizePx())
        terminalView.setTypeface(Fonts.terminal(this))
        terminalView.keepScreenOn = settings.keepScreenOn
        extraKeys.setListener { onExtraKey(it) }

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { goToServers() }
        findViewById<ImageButton>(R.id.btnAdd).setOnClickListener { newSession() }
        findViewById<ImageButton>(R.id.btnHistory).setOnClickListener {
            current?.let { t -> HistoryActivity.open(this, t) }
        }
        findViewById<ImageButton>(R.id.btnMenu).setOnClickListener { anchor -> showMenu(anchor) }
        findViewById<MaterialButton>(R.id.composeSend).apply {
            setOnClickListener { sendCompose(submit = true) }
            // Long press inserts the text without Enter.
            setOnLongClickListener {
                sendCompose(submit = false)
                Toast.makeText(this@TerminalActivity, "Inserted without Enter", Toast.LENGTH_SHORT).show()
                true
            }
        }

        if (settings.composeOpen) showCompose(true, focus = false)

        // Back closes a focused compose bar first; otherwise it leaves for the server list.
        onBackPressedDispatcher.addCallback(this) {
            when {
                composeBar.visibility == View.VISIBLE && composeInput.hasFocus() ->
                    showCompose(false, focus = false)
                else -> goToServers()
            }
        }

        // The tabs must be restored before any lookup below, or every lookup would find nothing.
        sessions.restoreTabs()

        // The tab is chosen by the intent extra first, then the tab shown last in this process,
        // then the first tab; with no tabs at all the activity finishes.
        val wanted = sessions.tab(intent?.getStringExtra(EXTRA_TAB))
            ?: sessions.tab(lastTabId)
            ?: sessions.tabs.firstOrNull()
        if (wanted == null) finish() else show(wanted)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest launch; an unknown or missing tab id
        // leaves the current tab showing.
        setIntent(intent)
        sessions.tab(intent.getStringExtra(EXTRA_TAB))?.let { show(it) }
    }

    override fun onStart() {
        super.onStart()
        // Registration is paired with removeListener in onStop, so a stopped activity gets no
        // UiListener callbacks.
        sessions.addListener(this)
        // Called on every start so the service matches the session state while the screen is
        // visible.
        SessionService.sync(this)
        renderTabs()
        updateBanner()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // After more than ten seconds in the background, check the connections.
        if (pausedAt > 0 && System.currentTimeMillis() - pausedAt > 10_000) sessions.checkConnections()
        // Resuming counts as seeing the current tab, which clears its unread and attention marks
        // and its notification.
        current?.let { markSeen(it) }
        terminalView.onScreenUpdated()
    }

    override fun onPause() {
        super.onPause()
        resumed = false
        pausedAt = System.currentTimeMillis()
    }

    override fun onStop() {
        super.onStop()
        // Callbacks stop here; onStart repaints the tabs and banner to catch up on what changed
        // meanwhile.
        sessions.removeListener(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The post lets the view measure first.
        terminalView.post { terminalView.updateSize() }
    }

    // -- tabs ----------------------------------------------------------------------------------

    private fun show(tab: Tab) {
        // lastTabId lives in the companion object, so it outlives this activity instance and is
        // used by the next onCreate.
        current = tab
        lastTabId = tab.id
        // Reconnects that happened before this tab was shown are not announced.
        tab.announcedReconnects = tab.remote.reconnects
        // Only one session is attached at a time; switching tabs reattaches the view to the other
        // tab's session.
        terminalView.attachSession(tab.session)
        terminalView.onScreenUpdated()
        markSeen(tab)
        renderTabs()
        updateBanner()
        terminalView.requestFocus()
    }

    private fun markSeen(tab: Tab) {
        // Clearing these flags removes the bold label and the badge that renderTabs draws for
        // other tabs.
        tab.unread = false
        tab.attention = false
        Notifications.cancelAttention(this, tab)
    }

    /**
     * Rebuilds every chip from sessions.tabs on each call rather than updating chips in place, so
     * the order and states always match the manager's list.
     */
    private fun renderTabs() {
        tabStrip.removeAllViews()
        var activeView: View? = null
        for (tab in sessions.tabs) {
            val chip = layoutInflater.inflate(R.layout.item_tab_chip, tabStrip, false)
            val label = chip.findViewById<TextView>(R.id.label)
            label.text = tab.title
            // The shown tab is never bold and never badged, even if its flags are set.
            label.setTypeface(null, if (tab.unread && tab !== current) Typeface.BOLD else Typeface.NORMAL)
            // mutate gives this chip its own copy of the drawable, so tinting one dot does not
            // recolour the others.
            chip.findViewById<View>(R.id.dot).background.mutate()
                .setTint(ContextCompat.getColor(this, stateColor(tab.remote.state)))
            chip.findViewById<View>(R.id.badge).visibility =
                if (tab.attention && tab !== current) View.VISIBLE else View.GONE
            chip.isSelected = tab === current
            chip.setOnClickListener { show(tab) }
            chip.setOnLongClickListener { tabMenu(tab, chip); true }
            if (tab === current) activeView = chip
            tabStrip.addView(chip)
        }
        // Keep the selected tab in view.
        activeView?.let { chip -> tabScroll.post { tabScroll.requestChildRectangleOnScreen(tabStrip, Rect(chip.left, 0, chip.right, chip.height), false) } }
    }

    /**
     * The else branch covers DETACHED, ENDED and CLOSED, which all get the dim colour.
     */
    private fun stateColor(s: RemoteTerminal.State): Int = when (s) {
        RemoteTerminal.State.LIVE -> R.color.tx_ok
        RemoteTerminal.State.CONNECTING, RemoteTerminal.State.RECONNECTING -> R.color.tx_warn
        RemoteTerminal.State.FAILED -> R.color.tx_error
        else -> R.color.tx_text_dim
    }

    private fun tabMenu(t: Tab, anchor: View) {
        // Item ids 1 to 3 are matched in the click listener below; they are local to this menu and
        // unrelated to the ids in showMenu.
        val m = PopupMenu(this, anchor)
        m.menu.add(0, 1, 0, "Scrollback")
        m.menu.add(0, 2, 0, getString(R.string.close_tab))
        m.menu.add(0, 3, 0, getString(R.string.end_session) + "…")
        m.setOnMenuItemClickListener {
            when (it.itemId) {
                1 -> HistoryActivity.open(this, t)
                // killSession = false closes only the tab and leaves the server session running;
                // ending it happens only after confirmEnd.
                2 -> sessions.closeTab(t, killSession = false)
                3 -> confirmEnd(t)
            }
            true
        }
        m.show()
    }

    private fun newSession() {
        // With no current tab, or a host the store no longer has, the user is sent to the server
        // list instead.
        val host = current?.let { app.store.host(it.hostId) } ?: return goToServers()
        // The sheet hands back the tab it opened, which becomes the shown tab.
        SessionsSheet(this, host) { show(it) }.show()
    }

    private fun goToServers() {
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
        finish()
    }

    private fun confirmEnd(t: Tab) {
        // Only the positive button ends the server session; cancel does nothing.
        MaterialAlertDialogBuilder(this)
            .setTitle("End ${t.sessionName}?")
            .setMessage(
                "This stops what is running in it on the server (for example Claude Code). " +
                    "\"Close tab\" keeps it running instead.",
            )
            .setPositiveButton(R.string.end_session) { _, _ -> sessions.closeTab(t, killSession = true) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // -- the connection banner -------------------------------------------------------------------

    private fun updateBanner() {
        // Each case sets the whole banner (tone, spinner, text and up to two actions), so the
        // banner never keeps stale buttons from a previous state.
        val tab = current
        if (tab == null) { hideBanner(); return }
        val r = tab.remote
        when (r.state) {
            RemoteTerminal.State.LIVE -> {
                // A live session shows no banner, except the warning that the server has no tmux.
                if (r.host.hasTmux == false && tab.id !in dismissedWarnings) {
                    showBanner(
                        Tone.WARN, progress = false,
                        text = "tmux is not installed on this server, so this session cannot survive a network " +
                            "change. Install it (sudo apt install tmux) and open a new tab.",
                        a1 = "OK" to { dismissedWarnings += tab.id; updateBanner() },
                    )
                } else hideBanner()
            }
            RemoteTerminal.State.CONNECTING ->
                showBanner(Tone.INFO, progress = true, text = r.detail ?: "Connecting…")
            RemoteTerminal.State.RECONNECTING ->
                showBanner(
                    Tone.WARN, progress = true,
                    text = "${r.detail ?: "Reconnecting…"}\nThe session keeps running on the server.",
                    a1 = "Retry now" to { r.host.onNetworkChanged("retry from the app") },
                )
            RemoteTerminal.State.FAILED ->
                showBanner(
                    Tone.ERROR, progress = false,
                    text = r.detail ?: "Could not connect.",
                    a1 = "Retry" to { r.reattach() },
                    a2 = "Edit server" to { HostEditActivity.open(this, tab.hostId) },
                )
            RemoteTerminal.State.DETACHED ->
                showBanner(
                    Tone.INFO, progress = false,
                    text = r.detail ?: "This session was opened elsewhere.",
                    a1 = "Attach here" to { r.reattach() },
                    a2 = "Close" to { sessions.closeTab(tab, killSession = false) },
                )
            RemoteTerminal.State.ENDED ->
                showBanner(
                    Tone.INFO, progress = false,
                    text = r.detail ?: "The session ended.",
                    a1 = "Start again" to { r.reattach() },
                    a2 = "Close" to { sessions.closeTab(tab, killSession = false) },
                )
            RemoteTerminal.State.CLOSED -> hideBanner()
        }
    }

    private enum class Tone { INFO, WARN, ERROR }

    private fun showBanner(
        tone: Tone,
        progress: Boolean,
        text: String,
        a1: Pair<String, () -> Unit>? = null,
        a2: Pair<String, () -> Unit>? = null,
    ) {
        // mutate keeps the tint from changing other views that share the banner background.
        banner.background.mutate().setTint(
            ContextCompat.getColor(
                this,
                when (tone) {
                    Tone.INFO -> R.color.tx_banner_info
                    Tone.WARN -> R.color.tx_banner_warn
                    Tone.ERROR -> R.color.tx_banner_error
                },
            ),
        )
        bannerProgress.visibility = if (progress) View.VISIBLE else View.GONE
        bannerText.text = text
        // Pairs each of the two buttons with its optional action; a null action hides the button
        // and leaves its old listener in place, unreachable while hidden.
        for ((btn, action) in listOf(bannerAction to a1, bannerAction2 to a2)) {
            btn.visibility = if (action == null) View.GONE else View.VISIBLE
            if (action != null) {
                btn.text = action.first
                btn.setOnClickListener { action.second() }
            }
        }
        banner.visibility = View.VISIBLE
    }

    private fun hideBanner() {
        banner.visibility = View.GONE
    }

    /** Announces a reconnect of the shown tab, once per reconnect. */
    private fun maybeAnnounceReconnect(tab: Tab) {
        // Returns early unless the tab is live and its reconnect count has passed the last
        // announced one, so each reconnect is flashed at most once.
        val r = tab.remote
        if (r.state != RemoteTerminal.State.LIVE || r.reconnects <= tab.announcedReconnects) return
        tab.announcedReconnects = r.reconnects
        // Example: lastOutageMs of 1500 gives 1.5, shown as 1.5 s; Locale.US keeps the decimal
        // point a dot on every device.
        val secs = r.lastOutageMs / 1000.0
        // The connection's own network name is preferred, falling back to the app's current
        // network.
        val via = r.network ?: app.network.name
        flash("Reconnected via %s in %.1f s · the session kept running".format(Locale.US, via, secs))
    }

    private fun flash(text: String) {
        toastView.text = text
        toastView.alpha = 1f
        toastView.visibility = View.VISIBLE
        // Cancelling first restarts the fade for a new message; the end action of a cancelled
        // animation does not run, so an earlier fade cannot hide this text.
        toastView.animate().cancel()
        // The message stays fully visible for 2.6 s, fades over 0.4 s, then is removed from
        // layout.
        toastView.animate().alpha(0f).setStartDelay(2600).setDuration(400)
            .withEndAction { toastView.visibility = View.GONE }.start()
    }

    // -- SessionManager.UiListener ---------------------------------------------------------------

    override fun visibleTab(): Tab? = if (resumed) current else null

    override fun isScrolledBack(tab: Tab): Boolean {
        val t = current ?: return false
        // A negative topRow means the view is scrolled up into scrollback; only the shown tab can
        // be scrolled back.
        return tab === t && terminalView.topRow < 0
    }

    override fun onTabsChanged() {
        // If the shown tab was closed, the first remaining tab is shown, and with none left the
        // screen returns to the server list.
        if (current != null && current in sessions.tabs) renderTabs() else {
            val next = sessions.tabs.firstOrNull()
            if (next == null) goToServers() else show(next)
        }
    }

    override fun onTabUpdated(tab: Tab) {
        // The strip is repainted for any tab's update, since every chip shows its own state dot.
        renderTabs()
        if (tab === current) {
            updateBanner()
            maybeAnnounceReconnect(tab)
        }
    }

    override fun onScreenChanged(tab: Tab) {
        // Output in the shown tab repaints the terminal at once; other tabs only need their unread
        // marks refreshed.
        if (tab === current) terminalView.onScreenUpdated()
        else if (!tabRenderPending) {
            // Output of an off-screen tab repaints the tab strip at most once per 500 ms.
            tabRenderPending = true
            // The flag is cleared inside the posted runnable, so output arriving during the 500 ms
            // adds no second repaint.
            ui.postDelayed({ tabRenderPending = false; renderTabs() }, 500)
        }
    }

    // -- modifier keys ---------------------------------------------------------------------------

    private fun onExtraKey(k: ExtraKeysView.Key) {
        // With no current tab every key is ignored, including the modifier toggles.
        val tab = current ?: return
        when (k) {
            is ExtraKeysView.Key.Special -> {
                // Termux key modifier bits: shift, ctrl, alt.
                var meta = 0
                if (k.shift) meta = meta or 0x20000000
                // Consuming Ctrl and Alt here clears an armed modifier after this one key, just as
                // typed keys do through readControlKey and readAltKey.
                if (takeCtrl()) meta = meta or 0x40000000
                if (takeAlt()) meta = meta or 0x80000000.toInt()
                terminalView.handleKeyCode(k.keyCode, meta)
            }
            is ExtraKeysView.Key.Char ->
                terminalView.inputCodePoint(-1, k.codePoint, false, false)
            is ExtraKeysView.Key.Raw -> tab.session.write(k.bytes)
            // The time is stored after nextModifier runs, so nextModifier compares against the
            // previous tap.
            ExtraKeysView.Key.Ctrl -> { ctrl = nextModifier(ctrl, lastCtrlTap); lastCtrlTap = System.currentTimeMillis(); refreshModifiers() }
            ExtraKeysView.Key.Alt -> { alt = nextModifier(alt, lastAltTap); lastAltTap = System.currentTimeMillis(); refreshModifiers() }
            ExtraKeysView.Key.Paste -> paste(tab)
            ExtraKeysView.Key.Compose -> showCompose(composeBar.visibility != View.VISIBLE, focus = true)
        }
    }

    /**
     * Example: from off, a tap at 0 ms arms; a tap at 200 ms locks; the next tap clears. A second
     * tap at 500 ms clears instead of locking. The first tap ever compares against 0, so it never
     * counts as a double tap.
     */
    private fun nextModifier(state: Int, lastTap: Long): Int {
        val isDoubleTap = System.currentTimeMillis() - lastTap < 350
        return when {
            state == 0 -> 1
            state == 1 && isDoubleTap -> 2
            else -> 0
        }
    }

    private fun refreshModifiers() = extraKeys.setModifiers(ctrl, alt)

    private fun takeCtrl(): Boolean {
        // A held volume-down key counts as Ctrl without changing the sticky state.
        val on = ctrl > 0 || volumeDownHeld
        // Only an armed modifier is cleared on use; a locked one stays until tapped again.
        if (ctrl == 1) { ctrl = 0; refreshModifiers() }
        return on
    }

    private fun takeAlt(): Boolean {
        val on = alt > 0
        if (alt == 1) { alt = 0; refreshModifiers() }
        return on
    }

    private fun paste(tab: Tab) {
        val cm = getSystemService(ClipboardManager::class.java)
        // Only the first clip item is used, coerced to text so non-text clips still yield a string
        // when possible.
        val text = cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString()
        if (text.isNullOrEmpty()) {
            Toast.makeText(this, "The clipboard is empty", Toast.LENGTH_SHORT).show()
            return
        }
        // Pasting through the emulator rather than writing raw bytes lets the emulator apply its
        // paste handling to the text.
        tab.session.emulator?.paste(text)
    }

    // -- compose bar -----------------------------------------------------------------------------

    private fun showCompose(show: Boolean, focus: Boolean) {
        composeBar.visibility = if (show) View.VISIBLE else View.GONE
        // The open state is saved, so onCreate reopens the compose bar next time.
        settings.composeOpen = show
        extraKeys.setComposeActive(show)
        val imm = getSystemService(InputMethodManager::class.java)
        if (show && focus) {
            composeInput.requestFocus()
            imm.showSoftInput(composeInput, InputMethodManager.SHOW_IMPLICIT)
        } else if (!show) {
            // Hiding the bar hands focus back to the terminal; showing it without focus, as
            // onCreate does, leaves focus unchanged.
            terminalView.requestFocus()
        }
    }

    private fun sendCompose(submit: Boolean) {
        val tab = current ?: return
        val text = composeInput.text.toString()
        // An empty input still sends Enter when submitting, so the send button also works as a
        // bare Return.
        if (text.isNotEmpty()) tab.session.emulator?.paste(text)
        // A carriage return is written separately, after the pasted text, to submit the line.
        if (submit) tab.session.write("\r")
        // The input is cleared whether or not the text was submitted.
        composeInput.text.clear()
    }

    // -- menu, fonts, snippets -------------------------------------------------------------------

    private fun showMenu(anchor: View) {
        // The menu needs a current tab, because every action below works on it.
        val tab = current ?: return
        val m = PopupMenu(this, anchor)
        m.menu.add(0, 1, 0, "Scrollback (from the server)")
        m.menu.add(0, 2, 0, R.string.paste)
        m.menu.add(0, 3, 0, "Snippets…")
        // A recorded resume command can be run again in this tab.
        tab.record.resume?.let { m.menu.add(0, 12, 0, "Resume this tab's Claude conversation") }
        m.menu.add(0, 4, 0, if (composeBar.visibility == View.VISIBLE) "Hide compose bar" else "Compose bar")
        m.menu.add(0, 5, 0, R.string.font_bigger)
        m.menu.add(0, 6, 0, R.string.font_smaller)
        val keepOn = m.menu.add(0, 7, 0, R.string.keep_screen_on)
        keepOn.isCheckable = true
        keepOn.isChecked = settings.keepScreenOn
        m.menu.add(0, 8, 0, R.string.reconnect_now)
        m.menu.add(0, 9, 0, R.string.connection_log)
        m.menu.add(0, 10, 0, R.string.close_tab)
        m.menu.add(0, 11, 0, getString(R.string.end_session) + "…")
        m.setOnMenuItemClickListener {
            when (it.itemId) {
                1 -> HistoryActivity.open(this, tab)
                2 -> paste(tab)
                3 -> snippets(tab)
                4 -> showCompose(composeBar.visibility != View.VISIBLE, focus = true)
                5 -> changeFont(+1)
                6 -> changeFont(-1)
                7 -> {
                    // The setting and the view's flag are updated together, so the choice also
                    // applies on the next onCreate.
                    settings.keepScreenOn = !settings.keepScreenOn
                    terminalView.keepScreenOn = settings.keepScreenOn
                }
                8 -> {
                    // An active connection is told to re-check its network; any other one reattaches.
                    if (tab.remote.isActive) tab.remote.host.onNetworkChanged("reconnect requested")
                    else tab.remote.reattach()
                }
                // The connection log opens as its own activity and takes no tab.
                9 -> startActivity(Intent(this, LogActivity::class.java))
                10 -> sessions.closeTab(tab, killSession = false)
                11 -> confirmEnd(tab)
                12 -> tab.record.resume?.let { tab.session.write(it + "\r") }
            }
            true
        }
        m.show()
    }

    private fun snippets(tab: Tab) {
        // Each snippet is sent as one line followed by a carriage return, so picking one runs it.
        val list = settings.snippets
        MaterialAlertDialogBuilder(this)
            .setTitle("Snippets")
            .setItems(list.toTypedArray()) { _, i -> tab.session.write(list[i] + "\r") }
            .setNeutralButton("Edit…") { _, _ -> editSnippets() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun editSnippets() {
        val input = EditText(this).apply {
            // The snippets are edited as one text with a line per snippet and saved by splitting
            // the text on line breaks again.
            setText(settings.snippets.joinToString("\n"))
            minLines = 6
            typeface = Fonts.terminal(this@TerminalActivity)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("One snippet per line")
            .setView(input)
            .setPositiveButton(R.string.save) { _, _ -> settings.snippets = input.text.lines() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Converts the sp setting to pixels using the display metrics; for example 12 sp at a text
     * scale of 2.0 gives 24 px, truncated by toInt.
     */
    private fun textSizePx() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, settings.fontSizeSp.toFloat(), resources.displayMetrics,
    ).toInt()

    private fun changeFont(delta: Int) {
        // The new size is saved first, so textSizePx reads the updated value.
        settings.fontSizeSp += delta
        terminalView.setTextSize(textSizePx())
    }

    // -- TerminalViewClient ------------------------------------------------------------------------

    /** Pinch zoom steps the font size by one. */
    override fun onScale(scale: Float): Float {
        // Only a change beyond 10 percent either way steps the font. Returning 1.0 restarts the
        // gesture's scale from neutral after a step, while returning the value unchanged lets
        // small movements add up; for example 1.12 enlarges by one and returns 1.0, and 1.05 is
        // returned as is.
        if (scale < 0.9f || scale > 1.1f) {
            changeFont(if (scale > 1f) 1 else -1)
            return 1.0f
        }
        return scale
    }

    override fun onSingleTapUp(e: MotionEvent) {
        terminalView.requestFocus()
        // A tap focuses the terminal and asks for the soft keyboard, so typing goes to the
        // session.
        getSystemService(InputMethodManager::class.java)
            .showSoftInput(terminalView, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * The user's setting decides whether Back is sent as Escape to the terminal.
     */
    override fun shouldBackButtonBeMappedToEscape() = settings.backIsEscape
    override fun shouldEnforceCharBasedInput() = true
    override fun shouldUseCtrlSpaceWorkaround() = false
    override fun isTerminalViewSelected() = true
    override fun copyModeChanged(copyMode: Boolean) {}
    override fun onKeyDown(keyCode: Int, e: KeyEvent, session: TerminalSession): Boolean {
        // Volume down acts as Ctrl while it is held.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && settings.volumeDownIsCtrl) {
            // Returning true consumes the key, so the volume does not change while it serves as
            // Ctrl.
            volumeDownHeld = true
            return true
        }
        return false
    }

    override fun onKeyUp(keyCode: Int, e: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && settings.volumeDownIsCtrl) {
            // Releasing the key ends the held Ctrl; onKeyUp mirrors onKeyDown under the same
            // setting check.
            volumeDownHeld = false
            return true
        }
        return false
    }

    override fun onLongPress(event: MotionEvent) = false
    /**
     * The view reads the modifiers through these, so a key typed in the terminal consumes an armed
     * Ctrl or Alt the same way an extra key does.
     */
    override fun readControlKey() = takeCtrl()
    override fun readAltKey() = takeAlt()
    override fun readShiftKey() = false
    override fun readFnKey() = false
    /**
     * Returning false leaves every code point to the view's default handling.
     */
    override fun onCodePoint(codePoint: Int, ctrlDown: Boolean, session: TerminalSession) = false
    override fun onEmulatorSet() {}
    override fun logError(tag: String?, message: String?) {}
    override fun logWarn(tag: String?, message: String?) {}
    override fun logInfo(tag: String?, message: String?) {}
    override fun logDebug(tag: String?, message: String?) {}
    override fun logVerbose(tag: String?, message: String?) {}
    override fun logStackTraceWithMessage(tag: String?, message: String?, e: Exception?) {}
    override fun logStackTrace(tag: String?, e: Exception?) {}

    companion object {
        /**
         * Intent extra that carries the tab id, read by onCreate and onNewIntent.
         */
        const val EXTRA_TAB = "tab"

        /** The last shown tab, kept for the lifetime of the process. */
        private var lastTabId: String? = null

        fun open(ctx: Context, tab: Tab) {
            // When an existing instance receives this intent, onNewIntent switches it to the given
            // tab.
            ctx.startActivity(Intent(ctx, TerminalActivity::class.java).putExtra(EXTRA_TAB, tab.id))
        }
    }
}
