package com.solvirio.app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.TextView
import com.solvirio.app.R

/** The two rows of keys under the terminal that a phone keyboard lacks. */
class ExtraKeysView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /** What a key sends; TerminalActivity.onExtraKey turns it into input. */
    sealed class Key {
        /** A key the emulator encodes, with the sticky modifiers applied. */
        data class Special(val keyCode: Int, val shift: Boolean = false) : Key()
        /** A character typed as if from the keyboard. */
        data class Char(val codePoint: Int) : Key()
        /** Bytes sent to the session as they are. */
        class Raw(val bytes: ByteArray) : Key()
        object Ctrl : Key()
        object Alt : Key()
        object Paste : Key()
        object Compose : Key()
    }

    private var listener: ((Key) -> Unit)? = null
    private val views = HashMap<Key, TextView>()
    // A 1 dp margin around each key; declared before init, which uses it.
    private val gap = resources.displayMetrics.density.toInt()

    init {
        orientation = VERTICAL
        // Two rows of ten keep each key wide enough to hit on a phone.
        row(
            "ESC" to Key.Special(KeyEvent.KEYCODE_ESCAPE), "/" to char('/'), "-" to char('-'),
            "|" to char('|'), "~" to char('~'), "HOME" to Key.Special(KeyEvent.KEYCODE_MOVE_HOME),
            "↑" to Key.Special(KeyEvent.KEYCODE_DPAD_UP), "END" to Key.Special(KeyEvent.KEYCODE_MOVE_END),
            "PGUP" to Key.Special(KeyEvent.KEYCODE_PAGE_UP), "✎" to Key.Compose,
        )
        row(
            "TAB" to Key.Special(KeyEvent.KEYCODE_TAB),
            // Shift-Tab (back-tab) as the escape sequence terminals send for it.
            "⇧TAB" to Key.Raw("\u001b[Z".toByteArray()),
            "CTRL" to Key.Ctrl, "ALT" to Key.Alt,
            "←" to Key.Special(KeyEvent.KEYCODE_DPAD_LEFT), "↓" to Key.Special(KeyEvent.KEYCODE_DPAD_DOWN),
            "→" to Key.Special(KeyEvent.KEYCODE_DPAD_RIGHT), "PGDN" to Key.Special(KeyEvent.KEYCODE_PAGE_DOWN),
            "PASTE" to Key.Paste,
        )
    }

    private fun char(c: Char) = Key.Char(c.code)

    private fun row(vararg keys: Pair<String, Key>) {
        val row = LinearLayout(context)
        for ((label, key) in keys) {
            val v = TextView(context, null, 0, R.style.TX_KeyButton).apply {
                text = label
                // Ten keys share a phone's width, so the style's minimum width and side padding
                // would push the last ones off the row.
                minWidth = 0
                minimumWidth = 0
                setPadding(0, paddingTop, 0, paddingBottom)
                maxLines = 1
                textSize = 12f
                setOnClickListener { listener?.invoke(key) }
            }
            views[key] = v
            row.addView(v, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(gap, gap, gap, gap) })
        }
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setListener(l: (Key) -> Unit) { listener = l }

    /** 0 off, 1 armed (for the next key), 2 locked. */
    fun setModifiers(ctrl: Int, alt: Int) {
        mark(Key.Ctrl, ctrl)
        mark(Key.Alt, alt)
    }

    fun setComposeActive(active: Boolean) = mark(Key.Compose, if (active) 2 else 0)

    private fun mark(key: Key, state: Int) {
        val v = views[key] ?: return
        // Off drops the tint, so the style's own background (and its pressed state) shows again.
        v.backgroundTintList = when (state) {
            1 -> ColorStateList.valueOf(context.getColor(R.color.tx_accent_dim))
            2 -> ColorStateList.valueOf(context.getColor(R.color.tx_accent))
            else -> null
        }
    }
}
