/*
 * Robolectric tests of keys through the UI. The Keys screen's toolbar items generate a key and
 * import a pasted one, and text that is not a key is refused with a dialog. A host's key setup
 * button switches it to key login, which then logs in to the local server without a password.
 */
package com.solvirio.app.ui

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.appbar.MaterialToolbar
import com.solvirio.all
import com.solvirio.app.R
import com.solvirio.app.SolviRioApp
import com.solvirio.appWithLocalHost
import com.solvirio.core.HostConnection
import com.solvirio.core.Keys
import com.solvirio.device.AndroidKeyStoreStandIn
import com.solvirio.eventually
import com.solvirio.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class KeysTest {
    @Test
    fun keysScreenGeneratesImportsAndRefusesText() {
        AndroidKeyStoreStandIn.install()
        val app = RuntimeEnvironment.getApplication() as SolviRioApp
        val screen = Robolectric.buildActivity(KeysActivity::class.java).setup().get()
        val menu = screen.findViewById<MaterialToolbar>(R.id.toolbar).menu
        val list = screen.findViewById<View>(R.id.content)
        // Item 1 generates a key; the store is polled because the key does not appear at once.
        menu.performIdentifierAction(1, 0)
        eventually { app.store.keys().size == 1 }
        assertTrue(app.store.keys()[0].fingerprint in list.texts())

        // Pastes [text] into the import dialog and confirms; returns the dialog.
        val import = { text: String ->
            menu.performIdentifierAction(2, 0)
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            d.window!!.decorView.all().filterIsInstance<EditText>()[0].setText(text)
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            d
        }
        // An Ed25519 key made by `Keys` gives OpenSSH private key text that the import must
        // accept.
        val pasted = Keys.generateEd25519("pasted")
        import(pasted.privateKey)
        eventually { app.store.keys().size == 2 }
        assertTrue(pasted.info.fingerprint in list.texts())

        // The import dialog is kept, so the wait below can tell the refusal dialog apart from it.
        val form = import("not a key")
        var refusal: Dialog? = null
        eventually { ShadowDialog.getLatestDialog().also { refusal = it } !== form }
        // The refusal carries the "not a private key" message from `Keys.read`, and no third key
        // is stored.
        assertTrue(refusal!!.findViewById<TextView>(android.R.id.message).text.contains("not a private key"))
        assertEquals(2, app.store.keys().size)
    }

    @Test
    fun keySetupSwitchesHostToKeyLogin() {
        val (app, host) = appWithLocalHost()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        HostEditActivity.open(main, host.id)
        // `HostEditActivity.open` started an intent from main; building from that intent opens the
        // edit screen for this host.
        val edit = Robolectric.buildActivity(HostEditActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        edit.findViewById<View>(R.id.keySetup).performClick()
        // Key setup is given up to 30 s before the host's auth must read "key".
        eventually(30_000) { app.store.host(host.id)!!.auth == "key" }
        val saved = app.store.host(host.id)!!
        assertTrue(app.store.key(saved.keyId!!) != null)
        // Copying the spec with the password set to null makes the login succeed by key or not at
        // all.
        val keyOnly = HostConnection(app.store.spec(saved).copy(password = null), app.sessions)
        try {
            assertEquals("ok", keyOnly.exec("echo ok").stdout.trim())
        } finally {
            // The shutdown sits in a finally block, so a failed assertion still releases the
            // connection.
            keyOnly.shutdown()
        }
    }
}
