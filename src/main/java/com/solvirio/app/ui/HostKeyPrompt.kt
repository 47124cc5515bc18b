package com.solvirio.app.ui

import android.os.Handler
import android.os.Looper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.solvirio.app.SolviRioApp
import com.solvirio.core.KnownKey
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object HostKeyPrompt {

    /**
     * Ask the user to trust a host key on first contact; blocks the calling (non-main) thread
     * for up to three minutes. Returns true if trusted. If no screen is available to ask on,
     * the key is treated as rejected.
     */
    fun ask(app: SolviRioApp, hostPort: String, key: KnownKey): Boolean {
        // The dialog is posted to the main looper, so waiting on the latch there would never let
        // it show.
        check(Looper.myLooper() != Looper.getMainLooper()) { "HostKeyPrompt.ask blocks; call it off the main thread" }
        val latch = CountDownLatch(1)
        // Atomic because it is written on the main thread and read on the calling thread.
        val trusted = AtomicBoolean(false)
        Handler(Looper.getMainLooper()).post {
            // No usable screen means we cannot show the fingerprint, so we do not trust:
            // trusted stays false and this connection fails.
            val activity = app.resumedActivity
            if (activity == null || activity.isFinishing) {
                latch.countDown()
                return@post
            }
            // Reduces the key type to the name used in host key files: "ssh-ed25519" becomes
            // "ed25519", "ecdsa-sha2-nistp256" becomes "ecdsa", and "rsa-sha2-512" becomes "rsa".
            val keyKind = key.type.removePrefix("ssh-").substringBefore("-sha2").substringBefore("-nistp")
            MaterialAlertDialogBuilder(activity)
                .setTitle("Trust this server?")
                .setMessage(
                    "First connection to $hostPort from this phone.\n\n" +
                    "Key: ${key.type}\n${key.fingerprint}\n\n" +
                    "To be sure, compare it with the server's own fingerprint:\n" +
                    "ssh-keygen -lf /etc/ssh/ssh_host_${keyKind}_key.pub"
                )
                .setCancelable(false)
                .setPositiveButton("Trust") { _, _ ->
                    trusted.set(true)
                    // The dismiss listener also fires after a button press; extra countDown calls
                    // on a latch that is already at zero do nothing.
                    latch.countDown()
                }
                .setNegativeButton("Cancel") { _, _ -> latch.countDown() }
                .setOnDismissListener { latch.countDown() }
                .show()
        }
        // On timeout the result is whatever trusted holds, which is false unless Trust was
        // pressed.
        latch.await(3, TimeUnit.MINUTES)
        return trusted.get()
    }
}
