package com.solvirio.app

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Bundle
import com.solvirio.app.data.Store
import com.solvirio.app.net.NetworkMonitor
import com.solvirio.app.session.SessionManager

/** The one place that owns the store, the network monitor and the session manager. */
class SolviRioApp : Application() {

    lateinit var store: Store
        private set
    lateinit var network: NetworkMonitor
        private set
    lateinit var sessions: SessionManager
        private set

    /** The activity in front, or null; HostKeyPrompt asks its question there. */
    var resumedActivity: Activity? = null
        private set

    override fun onCreate() {
        super.onCreate()
        // Nothing here touches Crypto: the key store is only needed once a secret is read or saved.
        store = Store(this)
        network = NetworkMonitor(this)
        sessions = SessionManager(this)
        network.addListener(sessions)
        createChannels()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) { resumedActivity = activity }
            override fun onActivityPaused(activity: Activity) {
                // Another activity may already have resumed; only clear our own entry.
                if (resumedActivity === activity) resumedActivity = null
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    private fun createChannels() {
        val nm = getSystemService(NotificationManager::class.java)
        // The ongoing "sessions running" notice should never make a sound; a bell should.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_SESSIONS, getString(R.string.notif_channel_sessions), NotificationManager.IMPORTANCE_LOW),
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ATTENTION, getString(R.string.notif_channel_attention), NotificationManager.IMPORTANCE_HIGH),
        )
    }

    companion object {
        const val CHANNEL_SESSIONS = "sessions"
        const val CHANNEL_ATTENTION = "attention"
    }
}
