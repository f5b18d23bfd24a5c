/*
 * Sets and cancels one wake-up alarm per work session. Each alarm carries the session id to
 * ReminderReceiver, which posts the reminder notification.
 */
package hu.talvavio.futarfigyelo

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Emlékeztető ütemezése/törlése. A `setAndAllowWhileIdle` Doze módban is lefut,
 * és nem kell hozzá külön SCHEDULE_EXACT_ALARM engedély.
 */
object ReminderScheduler {

    fun schedule(context: Context, sessionId: String, fireAt: Long) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            putExtra(ReminderReceiver.EXTRA_SESSION_ID, sessionId)
        }
        // The session id's hash is the request code, so scheduling again for the same session
        // replaces the pending alarm instead of adding a second one.
        val pi = PendingIntent.getBroadcast(
            context,
            sessionId.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // fireAt is wall-clock epoch milliseconds, such as a session end plus REMIND_DELAY_MS
        // (3,600,000, one hour). RTC_WAKEUP wakes the device when that time arrives.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pi)
    }

    fun cancel(context: Context, sessionId: String) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, ReminderReceiver::class.java)
        // The extra is not needed here, because PendingIntent matching ignores extras. The same
        // receiver class and request code find the alarm that schedule set.
        val pi = PendingIntent.getBroadcast(
            context,
            sessionId.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        am.cancel(pi)
    }

    /** Hány milliszekundum várakozás az emlékeztetőig a session vége után. */
    const val REMIND_DELAY_MS = 60L * 60L * 1000L
}
