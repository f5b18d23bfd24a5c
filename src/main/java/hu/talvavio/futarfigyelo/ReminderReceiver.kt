/*
 * Receives the reminder alarm broadcast and hands the session id it carries to
 * NotificationHelper.showReminder.
 */
package hu.talvavio.futarfigyelo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Fut az AlarmManager által, amikor az emlékeztető esedékes, és a kapott
 * sessionId-hez emlékeztető értesítést mutat.
 */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // If the session-id extra is missing, the receiver simply returns and no notification is
        // shown.
        val sessionId = intent.getStringExtra(EXTRA_SESSION_ID) ?: return
        NotificationHelper.showReminder(context, sessionId)
    }

    companion object {
        const val EXTRA_SESSION_ID = "sessionId"
    }
}
