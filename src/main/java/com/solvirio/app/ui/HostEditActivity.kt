/*
 * Shows a form for creating or editing a host, filled from the host whose id arrives in the
 * intent, or from a default Host() when no matching id is found. The fields host, selectedKeyId
 * and isNew hold the form's state across its methods. onCreate binds every view before refreshKeys
 * and updateAuthViews use them, and the auth toggle decides which password or key views show. save
 * validates the form, writes the host to the store and pushes the new spec to any live connection.
 * setUpKeyLogin saves first, then on a worker thread makes a key, installs it over the password
 * connection and checks it before switching the host to key auth on the UI thread.
 */
package com.solvirio.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.solvirio.app.R
import com.solvirio.app.SolviRioApp
import com.solvirio.app.data.Crypto
import com.solvirio.app.data.Host
import com.solvirio.app.data.KeyEntry
import com.solvirio.core.HostConnection
import com.solvirio.core.Keys
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutionException

/** Create or edit a host. A host with a saved password can have a key made and installed in one step. */
class HostEditActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_ID = "hostId"
        /**
         * A null hostId sends no extra, so the screen opens as a new host.
         */
        fun open(ctx: Context, hostId: String?) {
            val i = Intent(ctx, HostEditActivity::class.java)
            if (hostId != null) i.putExtra(EXTRA_ID, hostId)
            ctx.startActivity(i)
        }
    }

    private val app get() = application as SolviRioApp

    /**
     * This stays a default Host() and isNew stays true unless the store returns a host for the
     * intent's id, so an unknown id is treated like a new host.
     */
    private var host = Host()
    private var isNew = true

    private lateinit var hostField: TextInputEditText
    private lateinit var userField: TextInputEditText
    private lateinit var portField: TextInputEditText
    private lateinit var nameField: TextInputEditText
    private lateinit var passwordField: TextInputEditText
    private lateinit var passwordLayout: TextInputLayout
    private lateinit var keyLayout: TextInputLayout
    private lateinit var keyField: AutoCompleteTextView
    private lateinit var authGroup: MaterialButtonToggleGroup
    private lateinit var claudeField: TextInputEditText
    private lateinit var compression: MaterialSwitch
    private lateinit var keySetupCard: MaterialCardView

    /**
     * The key picked in the dropdown, kept apart from host.keyId until save copies it in key mode.
     */
    private var selectedKeyId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_host_edit)

        intent.getStringExtra(EXTRA_ID)?.let { id ->
            app.store.host(id)?.let {
                host = it
                isNew = false
            }
        }

        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            title = getString(if (isNew) R.string.add_host else R.string.edit_host)
            setNavigationOnClickListener { finish() }
        }

        hostField = findViewById(R.id.host)
        userField = findViewById(R.id.user)
        portField = findViewById(R.id.port)
        nameField = findViewById(R.id.name)
        passwordField = findViewById(R.id.password)
        passwordLayout = findViewById(R.id.passwordLayout)
        keyLayout = findViewById(R.id.keyLayout)
        keyField = findViewById(R.id.key)
        authGroup = findViewById(R.id.authGroup)
        claudeField = findViewById(R.id.claudeCommand)
        compression = findViewById(R.id.compression)
        keySetupCard = findViewById(R.id.keySetupCard)

        hostField.setText(host.host)
        userField.setText(host.user)
        portField.setText(host.port.toString())
        nameField.setText(host.name)
        claudeField.setText(host.claudeCommand)
        compression.isChecked = host.compression
        // This hint shows only for a stored host that already has an encrypted password, because
        // save keeps passwordEnc when the field is empty.
        if (!isNew && host.passwordEnc != null) {
            passwordLayout.placeholderText = "Saved. Leave empty to keep it"
        }

        selectedKeyId = host.keyId
        // Any auth value other than "key" selects the password button.
        authGroup.check(if (host.auth == "key") R.id.authKey else R.id.authPassword)
        // The listener is added after the first check(), so the initial layout comes from the
        // direct call to updateAuthViews below.
        authGroup.addOnButtonCheckedListener { _, _, _ -> updateAuthViews() }
        refreshKeys()
        updateAuthViews()

        findViewById<MaterialButton>(R.id.keySetup).setOnClickListener { setUpKeyLogin() }
        findViewById<MaterialButton>(R.id.save).setOnClickListener { if (save()) finish() }
    }

    private fun refreshKeys() {
        val keys = app.store.keys()
        // Each label is the name plus the type without "ssh-": a key named laptop of type
        // ssh-ed25519 shows as "laptop  (ed25519)". The extra last entry sits at index keys.size.
        val options = keys.map { "${it.name}  (${it.type.removePrefix("ssh-")})" } +
            "New key\u2026"
        keyField.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, options))
        val selected = keys.find { it.id == selectedKeyId }
        // A key deleted in KeysActivity is no longer a choice, so save asks for another.
        if (selected == null) selectedKeyId = null
        // Passing false to setText stops the new text from filtering the dropdown list.
        keyField.setText(if (selected == null) "" else "${selected.name}  (${selected.type.removePrefix("ssh-")})", false)
        keyField.setOnItemClickListener { _, _, position, _ ->
            if (position == keys.size) {
                startActivity(Intent(this, KeysActivity::class.java))
            } else {
                selectedKeyId = keys[position].id
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so the list is built twice when the screen
        // opens; later calls pick up keys added or deleted elsewhere.
        refreshKeys()
    }

    private fun updateAuthViews() {
        val keyMode = authGroup.checkedButtonId == R.id.authKey
        passwordLayout.visibility = if (keyMode) View.GONE else View.VISIBLE
        keyLayout.visibility = if (keyMode) View.VISIBLE else View.GONE
        // The key-setup card shows only in password mode, since setUpKeyLogin needs the saved
        // password.
        keySetupCard.visibility = if (keyMode) View.GONE else View.VISIBLE
    }

    /** Persist the form. Returns false if validation failed. */
    private fun save(): Boolean {
        val hostValue = hostField.text.toString().trim()
        val userValue = userField.text.toString().trim()
        // An empty, non-numeric or out-of-range port falls back to 22 without an error: "0",
        // "70000" and "abc" all become 22.
        val port = portField.text.toString().toIntOrNull()?.takeIf { it in 1..65535 } ?: 22

        // Only the first failing check is reported, in the order host, user, key.
        if (hostValue.isEmpty()) {
            findViewById<TextInputLayout>(R.id.hostLayout).error = "Required"
            return false
        }
        if (userValue.isEmpty()) {
            findViewById<TextInputLayout>(R.id.userLayout).error = "Required"
            return false
        }
        val keyMode = authGroup.checkedButtonId == R.id.authKey
        if (keyMode && selectedKeyId == null) {
            keyLayout.error = "Choose or create a key"
            return false
        }
        val password = passwordField.text.toString()

        // copy keeps the host's id and any field not listed. In password mode the old keyId is
        // kept, so switching back to key mode restores it. A blank command field becomes the fixed
        // default.
        host = host.copy(
            name = nameField.text.toString().trim(),
            host = hostValue,
            port = port,
            user = userValue,
            auth = if (keyMode) "key" else "password",
            passwordEnc = if (password.isNotEmpty()) Crypto.encrypt(password) else host.passwordEnc,
            keyId = if (keyMode) selectedKeyId else host.keyId,
            claudeCommand = claudeField.text.toString().trim().ifEmpty { "claude" },
            compression = compression.isChecked
        )
        app.store.saveHost(host)
        isNew = false
        // Let a live connection to this host pick up the new settings.
        app.sessions.existingConnection(host.id)?.updateSpec(app.store.spec(host))
        return true
    }

    /**
     * Generate an ed25519 key, install it over the password connection, check that the server
     * accepts it, then switch the host to key auth. The password stays saved as a fallback.
     */
    private fun setUpKeyLogin() {
        // Saving first applies validation and makes host hold the current form, including any
        // password just typed.
        if (!save()) return
        if (host.passwordEnc == null) {
            Toast.makeText(
                this, "Enter the password first; it is used once to install the key.",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // This dialog cannot be cancelled, so the form cannot be used until the worker thread
        // reports back.
        val progress = MaterialAlertDialogBuilder(this)
            .setTitle("Setting up key login…")
            .setMessage("Creating a key and installing it on ${host.label}.")
            .setCancelable(false)
            .show()
        // The worker uses this snapshot, not the host field, which the UI thread may reassign.
        val h = host
        Thread({
            val result = runCatching {
                // Locale.US keeps the yyyy-MM-dd digits ASCII, and the same date goes into both
                // the key comment and the entry name.
                val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                val generated = Keys.generateEd25519(
                    "solvirio-${app.store.deviceId}-$date")
                // The card is hidden in key mode, so this session connection signs in with the
                // saved password.
                val install = app.sessions.connection(h)
                    .exec(Keys.installCommand(generated.info.publicLine))
                // The install command must print KEYOK; otherwise error() throws with stderr, or
                // with the exit code when stderr is blank, and runCatching turns that into a
                // failure.
                if (!install.stdout.contains("KEYOK")) {
                    error(install.stderr.trim().ifEmpty {
                        "the server did not confirm (exit ${install.exitCode})"
                    })
                }
                val entry = KeyEntry(
                    name = "Terminal X ($date)",
                    type = generated.info.type,
                    publicLine = generated.info.publicLine,
                    fingerprint = generated.info.fingerprint,
                    privateEnc = Crypto.encrypt(generated.privateKey),
                    passphraseEnc = null,
                )
                // The key is stored before the check below, so it stays in the key list even if
                // that check fails.
                app.store.saveKey(entry)
                // Prove the new identity works before committing the switch.
                val pinned = h.copy(auth = "key", keyId = entry.id)
                // With the password removed from the spec, this separate connection can only sign
                // in with the new key.
                val fresh = HostConnection(
                    app.store.spec(pinned).copy(password = null),
                    app.sessions
                )
                try {
                    val check = fresh.exec("echo ok")
                    if (check.stdout.trim() != "ok") error("the server did not accept the new key")
                } finally {
                    fresh.shutdown()
                }
                // The host is not saved here; the UI thread saves pinned only on success.
                pinned
            }
            // Results are handled on the main thread because this code touches views and shows
            // dialogs.
            runOnUiThread {
                progress.dismiss()
                result.onSuccess { updated ->
                    app.store.saveHost(updated)
                    // Updating host and selectedKeyId means a later save keeps key auth and the
                    // new key.
                    host = updated
                    selectedKeyId = updated.keyId
                    // A live connection to this host switches to the key-based spec.
                    app.sessions.existingConnection(updated.id)?.updateSpec(app.store.spec(updated))
                    // Checking the key button fires the toggle listener, which hides the password
                    // views and the setup card.
                    authGroup.check(R.id.authKey)
                    refreshKeys()
                    MaterialAlertDialogBuilder(this)
                        .setTitle("Key login is ready")
                        .setMessage(
                            "${updated.label} now signs in with a key made on this phone. " +
                            "The password stays saved as a fallback; you can delete it here."
                        )
                        .setPositiveButton("OK", null)
                        .show()
                }.onFailure { failure ->
                    val error = (failure as? ExecutionException)?.cause ?: failure
                    // The cause is taken out of an ExecutionException when there is one, and
                    // toString() is used when the error has no message.
                    MaterialAlertDialogBuilder(this)
                        .setTitle("Key setup failed")
                        .setMessage(error.message ?: error.toString())
                        .setPositiveButton("OK", null)
                        .show()
                }
            }
        }, "tx-keysetup").start()
    }
}
