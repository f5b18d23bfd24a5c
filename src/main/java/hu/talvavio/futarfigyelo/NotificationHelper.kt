/*
 * Posts three kinds of notification, each on its own channel: an end-of-shift reminder, an
 * app-update notice and a quarterly tax-deadline warning. Every show method first calls
 * ensureChannel, then builds a PendingIntent for the tap action, assembles the notification with
 * NotificationCompat and posts it through NotificationManager. Update and tax notices use fixed
 * ids, so each new one replaces the previous one. Reminders are keyed by the session id's hash
 * instead. Nothing is kept in memory between calls, and the channels themselves persist in the
 * system.
 */
package hu.talvavio.futarfigyelo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Centralizált értesítés-helper. Három csatornát használ; az `ensureChannel`
 * minden postálás előtt létrehozza azokat, amelyek még nem léteznek.
 *
 * A session-végi emlékeztetőtől (`showReminder`) elkülönítve itt van az
 * app-frissítés és a NAV-határidő státusz-értesítés is, saját csatornából.
 */
object NotificationHelper {
    // Session-végi emlékeztető ("ne feledd rögzíteni").
    const val CHANNEL_ID = "reminders"
    const val NOTIF_ID_REMINDER = 1001

    // App-frissítés elérhető.
    const val UPDATE_CHANNEL_ID = "updates"
    /**
     * The id is fixed, so a later update notice replaces the earlier one instead of stacking
     * beside it.
     */
    const val NOTIF_ID_UPDATE = 2001

    // Negyedéves NAV-bevallás határidő-emlékeztető. MAGAS importance
    // (HIGH = heads-up + hang), nem csendesen a többi háttér-értesítés között.
    const val TAX_CHANNEL_ID = "tax-deadlines"
    /**
     * This serves as both notification id and PendingIntent request code, so each tax call
     * replaces the previous deadline notice.
     */
    const val NOTIF_ID_TAX = 3001

    /**
     * Creates only the channels the system does not already have. An existing channel is skipped
     * entirely, so changing a name, description or importance here affects only devices where that
     * channel has never been created.
     */
    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Fuvar emlékeztetők", NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = "Emlékeztet, hogy rögzítsd a kereseted egy ledolgozott műszak után."
                }
            )
        }
        if (nm.getNotificationChannel(UPDATE_CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(UPDATE_CHANNEL_ID, "App frissítések", NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = "Értesít, ha új verzió érhető el a Futár Figyelőből."
                }
            )
        }
        if (nm.getNotificationChannel(TAX_CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(TAX_CHANNEL_ID, "NAV határidő emlékeztető", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Emlékeztet a negyedéves NAV bevallás közelgő határidejére."
                }
            )
        }
    }

    /**
     * Negyedéves NAV-határidő-emlékeztető postálása. `daysLeft` magát a hátralévő
     * napokat adja át — a szöveg ettől lesz pontos ("Ma van a...", "Holnap van a...",
     * vagy "<N> nap múlva van a..."), nem generikus "hamarosan".
     */
    fun showTaxDeadlineReminder(context: Context, daysLeft: Long, deadline: LocalDate, periodLabel: String) {
        ensureChannel(context)
        val openApp = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TOP
            // removes any activities that sit above an existing MainActivity in its task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with the same request code and
        // intent. FLAG_IMMUTABLE keeps the sending side from altering it.
        val pi = PendingIntent.getActivity(
            context, NOTIF_ID_TAX, openApp,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val fmt = DateTimeFormatter.ofPattern("yyyy. MM. dd.")
        // Picks the lead phrase from daysLeft: 0 gives the today form and 1 the tomorrow form. Any
        // other value, such as 5, gives "5 nap múlva van a", and negative values also fall into
        // that last branch.
        val whenText = when {
            daysLeft == 0L -> "Ma van a"
            daysLeft == 1L -> "Holnap van a"
            else -> "$daysLeft nap múlva van a"
        }
        val text = "$whenText negyedéves NAV bevallás határideje ($periodLabel, ${deadline.format(fmt)}) — ne feledd az ONYA-ban beadni!"
        // The same text goes into BigTextStyle, so the expanded view shows the whole sentence with
        // periodLabel and the formatted deadline. setPriority matters only where channels do not
        // apply; otherwise the HIGH importance of the tax channel decides.
        val notif: Notification = NotificationCompat.Builder(context, TAX_CHANNEL_ID)
            .setContentTitle("NAV bevallási határidő közeleg")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIF_ID_TAX, notif)
    }

    /**
     * Frissítés-értesítés postálása. Megnyitja a böngészőben a frissítési oldalt.
     */
    fun showUpdateAvailable(context: Context, versionName: String, notes: String?) {
        ensureChannel(context)
        // Tapping opens the fixed update page in whichever app handles the view action.
        val openBrowser = Intent(Intent.ACTION_VIEW, Uri.parse("https://figyelo.example/"))
        val pi = PendingIntent.getActivity(
            context, NOTIF_ID_UPDATE, openBrowser,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // When notes is null, only the version name follows the colon. Otherwise " — " and the
        // notes are appended after it.
        val text = "Új verzió érhető el: $versionName${notes?.let { " — $it" }.orEmpty()}"
        val notif: Notification = NotificationCompat.Builder(context, UPDATE_CHANNEL_ID)
            .setContentTitle("Futár Figyelő frissítés")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIF_ID_UPDATE, notif)
    }

    fun showReminder(context: Context, sessionId: String) {
        ensureChannel(context)
        val openApp = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The session id's hash is both the request code here and the notification id below.
        // Different sessions therefore get separate notifications, and a repeat for the same
        // session replaces its earlier reminder.
        val pi = PendingIntent.getActivity(
            context, sessionId.hashCode(), openApp,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notif: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle("Futár Figyelő")
            .setContentText("Nyisd meg a Wolt Statisztikák > Ma fület, hogy frissüljenek a mai adataid!")
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(sessionId.hashCode(), notif)
    }
}
