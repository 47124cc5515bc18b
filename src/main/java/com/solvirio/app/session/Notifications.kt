package com.solvirio.app.session

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.solvirio.app.R
import com.solvirio.app.SolviRioApp
import com.solvirio.app.ui.TerminalActivity

/** "A tab needs you" notifications: one per tab, opening that tab. */
object Notifications {

    fun attention(app: SolviRioApp, tab: Tab, message: String?) {
        // The request code is per tab too, so each tab's PendingIntent keeps its own extra.
        val open = PendingIntent.getActivity(
            app, id(tab),
            Intent(app, TerminalActivity::class.java).putExtra(TerminalActivity.EXTRA_TAB, tab.id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = NotificationCompat.Builder(app, SolviRioApp.CHANNEL_ATTENTION)
            .setSmallIcon(R.drawable.ic_stat_tx)
            .setContentTitle(tab.title)
            .setContentText(message ?: "Bell")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        app.getSystemService(NotificationManager::class.java).notify(id(tab), n)
    }

    fun cancelAttention(context: Context, tab: Tab) {
        context.getSystemService(NotificationManager::class.java).cancel(id(tab))
    }

    private fun id(tab: Tab) = tab.id.hashCode()
}
