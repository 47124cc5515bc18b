/*
 * Checks update discovery end to end against a local HTTP server whose manifest body the test
 * swaps between forced checks. A versionCode 3 manifest must show a banner in MainActivity, and
 * its button must open the APK link. A versionCode 2 manifest must report nothing and clear the
 * stored result. After the server stops, the settings screen's check must show a toast. The update
 * URL reaches the app through a system property that clearUrl removes after each test.
 */
package com.solvirio.app.update

import android.content.Intent
import android.view.View
import com.google.android.material.button.MaterialButton
import com.solvirio.all
import com.solvirio.app.R
import com.solvirio.app.SolviRioApp
import com.solvirio.app.ui.MainActivity
import com.solvirio.app.ui.SettingsActivity
import com.solvirio.eventually
import com.solvirio.texts
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    /**
     * A getter, so each use reads the application Robolectric holds at that moment.
     */
    private val app get() = RuntimeEnvironment.getApplication() as SolviRioApp

    @After
    fun clearUrl() {
        System.clearProperty("solvirio.updateUrl")
    }

    /** A forced check's outcome: what is available and whether the check failed. */
    private fun check(): Pair<Updates.Info?, Boolean> {
        // The callback may run later on another thread, so the pair is stored here and polled with
        // eventually until it is set.
        var result: Pair<Updates.Info?, Boolean>? = null
        Updates.check(app, true) { info, failed -> result = info to failed }
        eventually { result != null }
        return result!!
    }

    @Test
    fun checkFindsNewerVersionOnlyAndReportsUnreachableServer() {
        // The handler reads this var on each request, so reassigning it changes the next response
        // without restarting the server.
        var manifest = ""
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/version.json") { ex ->
            val body = manifest.toByteArray()
            // The length is the byte count, not the string length, because the header must match
            // what is written.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        System.setProperty("solvirio.updateUrl", "$base/version.json")
        try {
            manifest = """{"versionCode":3,"versionName":"1.2.0","apk":"$base/app.apk","notes":"n"}"""
            assertEquals("1.2.0", check().first?.versionName)
            // The activity is built after the check, so it shows the result that check stored.
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val content = main.findViewById<View>(R.id.content)
            assertTrue(content.texts().contains("Update available: Terminal X 1.2.0"))
            content.findViewById<View>(R.id.tabsOpen).performClick()
            val view = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals("$base/app.apk", view.dataString)

            manifest = """{"versionCode":2,"versionName":"1.1.0","apk":"$base/app.apk"}"""
            // The lower versionCode gives no update and no failure, and the stored result is
            // cleared too.
            assertEquals(null to false, check())
            assertNull(Updates.available(app))
        } finally {
            server.stop(0)
        }
        // The property still names the stopped server, so this check cannot connect. The expected
        // toast names a fixed host rather than the local address.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.content).all().filterIsInstance<MaterialButton>()
            .single { it.text == "Check for updates" }.performClick()
        eventually { ShadowToast.getTextOfLatestToast() == "Could not reach solvirio.example" }
    }
}
