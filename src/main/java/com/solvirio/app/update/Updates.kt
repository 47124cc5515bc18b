/*
 * Fetches a JSON update manifest, caches it in settings when it is newer than this build, and
 * opens its APK link. check limits how often it fetches by using lastUpdateCheck, reads on a
 * background thread, then writes settings and runs the callback on the main looper. available
 * reparses the cached JSON on every call, so callers always see the stored state.
 */
package com.solvirio.app.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.solvirio.app.BuildConfig
import com.solvirio.app.SolviRioApp
import com.solvirio.app.data.Settings
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Updates {
    /**
     * Six hours: 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    private const val EVERY_MS = 6L * 60 * 60 * 1000

    class Info(val versionCode: Int, val versionName: String, val apkUrl: String, val notes: String)

    private fun parse(json: String?): Info? {
        if (json == null) return null
        /**
         * Malformed JSON or a missing versionCode, versionName or apk key yields null; a missing
         * notes key gives an empty string.
         */
        return runCatching {
            val o = JSONObject(json)
            Info(o.getInt("versionCode"), o.getString("versionName"),
                o.getString("apk"), o.optString("notes"))
        }.getOrNull()
    }

    /** A cached manifest that says there really is something to download. */
    fun available(app: SolviRioApp): Info? {
        val cached = parse(app.store.settings.availableUpdate)
        // An equal versionCode counts as nothing new, so a cache left behind after installing the
        // update is ignored.
        return if (cached != null && cached.versionCode > BuildConfig.VERSION_CODE) cached else null
    }

    /**
     * Checks at most once per EVERY_MS unless [force], and runs its callback
     * with whatever is available once the check resolves.
     * A fetched manifest is stored only when it is newer than this build.
     */
    fun check(app: SolviRioApp, force: Boolean, done: (Info?, failed: Boolean) -> Unit) {
        val s: Settings = app.store.settings
        // lastUpdateCheck only moves forward on a successful fetch, so a failed fetch is retried
        // on the next call.
        if (!force && System.currentTimeMillis() - s.lastUpdateCheck < EVERY_MS) {
            done(available(app), false)
            return
        }
        Thread({
            val body = runCatching {
                val conn = (URL(System.getProperty("solvirio.updateUrl", BuildConfig.UPDATE_URL))
                    .openConnection() as HttpURLConnection).apply {
                    // Bypass any cached copy.
                    connectTimeout = 8000; readTimeout = 8000
                    useCaches = false
                    setRequestProperty("Cache-Control", "no-cache")
                }
                try { conn.inputStream.use { String(it.readBytes()) } } finally { conn.disconnect() }
            }
            // Settings writes and the callback run on the main thread.
            Handler(Looper.getMainLooper()).post {
                if (body.isSuccess) {
                    s.lastUpdateCheck = System.currentTimeMillis()
                    val u = parse(body.getOrThrow())
                    // Stores the raw body; an older or unparsable manifest clears any cached
                    // update.
                    s.availableUpdate =
                        if (u != null && u.versionCode > BuildConfig.VERSION_CODE) body.getOrThrow()
                        else null
                }
                // failed is true only when the fetch fails; a bad manifest reports false with
                // null.
                done(available(app), body.isFailure)
            }
        }, "tx-update").start()
    }

    fun download(ctx: Context, info: Info) {
        // NEW_TASK lets a non-Activity context start the viewer.
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
