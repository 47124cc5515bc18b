/*
 * Builds the settings screen in code by filling one vertical container with headers, notes,
 * switches, buttons and pick-lists. Every control reads its current value from the shared settings
 * object and writes changes straight back to it. render() rebuilds the whole list on each resume
 * and after each pick, so the screen matches the current settings and battery state. Small helper
 * methods each add one styled row, and render() calls them in display order.
 */
package com.solvirio.app.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.solvirio.app.BuildConfig
import com.solvirio.app.R
import com.solvirio.app.SolviRioApp
import com.solvirio.app.data.Settings
import com.solvirio.app.update.Updates

class SettingsActivity : AppCompatActivity() {

    private val app: SolviRioApp get() = application as SolviRioApp
    /**
     * A getter rather than a stored field, so each read and write goes to the settings object the
     * app currently holds.
     */
    private val s: Settings get() = app.store.settings
    private lateinit var content: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            title = getString(R.string.settings)
            setNavigationOnClickListener { finish() }
        }
        content = findViewById(R.id.content)
    }

    /**
     * Rebuilding on resume picks up a changed battery exemption after the user returns from the
     * system dialog opened by requestExemption().
     */
    override fun onResume() { super.onResume(); render() }

    /**
     * Converts dp to pixels by multiplying by the display density and truncating, so 20 at a
     * density of 2.75 gives 55 pixels.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun render() {
        // Clears the old rows first, because render() runs on every resume and after every pick
        // and would otherwise stack duplicate rows.
        content.removeAllViews()
        header("Staying connected")
        val ignoring = getSystemService(PowerManager::class.java)
            .isIgnoringBatteryOptimizations(packageName)
        info(
            if (ignoring) "Battery optimisation is off for Terminal X, so Android will not cut its connections in the background."
            else "Some phones (Samsung, Xiaomi, Huawei…) cut background connections despite the persistent notification. Sessions still survive on the server, but turning battery optimisation off keeps tabs connected while the screen is off."
        )
        // The exemption button appears only while the app is still subject to battery
        // optimisation.
        if (!ignoring) {
            button("Turn off battery optimisation") { requestExemption() }
        }
        choice(
            "Keepalive interval",
            "a silently dead connection is noticed after about 3× this; Android reports most network switches instantly. Applies to new connections.",
            listOf(3, 5, 10, 20), s.keepAliveSec, { "$it s" }
        ) { s.keepAliveSec = it }

        header("Bell (Claude Code finished or waiting)")
        toggle("Notify when a tab in the background rings", s.bellNotify) { s.bellNotify = it }
        toggle("Vibrate when the open tab rings", s.bellVibrate) { s.bellVibrate = it }
        info("Claude Code rings the terminal bell if its notification setting is \"Terminal Bell\": run /config in Claude Code and set Notifications to Terminal Bell.")

        header("Keyboard")
        toggle("Volume down acts as Ctrl", s.volumeDownIsCtrl) { s.volumeDownIsCtrl = it }
        toggle("Back button sends Esc", s.backIsEscape) { s.backIsEscape = it }

        header("Updates")
        info("This is version ${BuildConfig.VERSION_NAME}. New versions: https://solvirio.example")
        button("Check for updates") {
            // The callback gets either update info, a failure flag, or neither. Info shows a
            // download dialog, failure shows an error toast, and neither means the app is current.
            Updates.check(app, true) { info, failed ->
                if (info != null) {
                    MaterialAlertDialogBuilder(this)
                        .setTitle("Terminal X ${info.versionName} is available")
                        .setMessage(info.notes.ifBlank { "Your servers, keys and tabs are kept." })
                        .setPositiveButton("Download") { _, _ -> Updates.download(this, info) }
                        .setNegativeButton(R.string.cancel, null)
                        .show()
                } else if (failed) {
                    Toast.makeText(this, "Could not reach solvirio.example", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "You have the latest version", Toast.LENGTH_SHORT).show()
                }
            }
        }

        header("Screen")
        // Offers whole sizes from 8 to 20 sp, which is thirteen options.
        choice("Text size", null, (8..20).toList(), s.fontSizeSp, { "$it sp" }) { s.fontSizeSp = it }
        toggle("Keep the screen on in the terminal", s.keepScreenOn) { s.keepScreenOn = it }
    }

    private fun header(text: String) {
        content.addView(TextView(this).apply {
            this.text = text
            textSize = 13f
            isAllCaps = true
            letterSpacing = 0.08f
            setTextColor(getColor(R.color.tx_accent))
            setPadding(dp(20), dp(22), dp(20), dp(6))
        })
    }

    private fun spacer() {
        content.addView(View(this), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(12)))
    }

    private fun info(text: String) {
        content.addView(TextView(this).apply {
            this.text = text
            textSize = 13f
            setTextColor(getColor(R.color.tx_text_dim))
            setPadding(dp(20), dp(4), dp(20), dp(8))
        })
    }

    /**
     * Adds a full-width switch that calls onChange with the new checked state.
     */
    private fun toggle(label: String, value: Boolean, onChange: (Boolean) -> Unit) {
        content.addView(MaterialSwitch(this).apply {
            text = label
            isChecked = value
            textSize = 15f
            setPadding(dp(20), dp(6), dp(20), dp(6))
            // The listener is attached after isChecked is set, so the initial value does not fire
            // onChange and write the setting back.
            setOnCheckedChangeListener { _, checked -> onChange(checked) }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    private fun button(label: String, onClick: () -> Unit) {
        content.addView(
            MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                text = label
                setOnClickListener { onClick() }
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { setMargins(dp(20), dp(4), dp(20), dp(8)) }
        )
    }

    /**
     * Adds a tappable row whose subtitle shows the current value, with any help text after a
     * separator. Tapping it opens a single-choice dialog built from the same options.
     */
    private fun <T> choice(label: String, help: String?, options: List<T>, value: T, show: (T) -> String, onPick: (T) -> Unit) {
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(10), dp(20), dp(10))
            setBackgroundResource(android.R.drawable.list_selector_background)
            addView(TextView(this@SettingsActivity).apply {
                text = label
                textSize = 15f
                setTextColor(getColor(R.color.tx_text))
            })
            addView(TextView(this@SettingsActivity).apply {
                // For example, a keepalive of 5 with help text shows "5 s  ·  " followed by the
                // help text.
                text = show(value) + if (help != null) "  ·  $help" else ""
                textSize = 13f
                setTextColor(getColor(R.color.tx_text_dim))
            })
            setOnClickListener {
                // indexOf gives -1 when the stored value is not one of the options, and then the
                // dialog opens with nothing checked.
                MaterialAlertDialogBuilder(this@SettingsActivity)
                    .setTitle(label)
                    .setSingleChoiceItems(
                        options.map { show(it) }.toTypedArray(),
                        options.indexOf(value)
                    ) { d, i -> onPick(options[i]); d.dismiss(); render() }
                    .show()
            }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    /** Opens the system's "allow ignoring optimisations" dialog, falling back
     *  to the battery optimisation settings list if that fails. */
    @SuppressLint("BatteryLife")
    private fun requestExemption() {
        // The request intent names this package, so the system asks about this app alone.
        try {
            startActivity(
                Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:$packageName"))
            )
        } catch (e: Throwable) {
            // Any failure to start the per-app request falls back to the general battery
            // optimisation list, where the user finds the app by hand.
            startActivity(Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        }
    }
}
