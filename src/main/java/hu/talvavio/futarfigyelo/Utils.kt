/*
 * Shared helpers that turn timestamps and dates into ISO day keys, format durations, forint
 * amounts and kilometres as display strings, check whether the monitor accessibility service is
 * switched on, list launchable apps and find week or month starts. computeTotals ties several
 * together. It keys both session starts and requested days with dateKeyOf, so sessions and
 * DayStatsStore rows meet on the same day strings.
 */
package hu.talvavio.futarfigyelo

import android.content.Context
import android.content.Intent
import android.provider.Settings
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters

/**
 * Uses the device's default zone, so the key is the local calendar day, e.g. "2024-03-05".
 */
fun dateKeyOf(timestampMs: Long): String =
    Instant.ofEpochMilli(timestampMs).atZone(ZoneId.systemDefault()).toLocalDate().format(DateTimeFormatter.ISO_LOCAL_DATE)

fun dateKeyOf(date: LocalDate): String = date.format(DateTimeFormatter.ISO_LOCAL_DATE)

/**
 * Seconds are truncated. For example, 5 430 000 ms is 90 min, giving "1 ó 30 p", while 45 min
 * gives just "45 p".
 */
fun formatElapsed(ms: Long): String {
    val totalMin = ms / 60000
    val h = totalMin / 60
    val m = totalMin % 60
    return "${if (h > 0) "$h ó " else ""}${m} p"
}

/**
 * Rounds to whole forints and turns any comma group separators into spaces, e.g. 12345.6 gives "12
 * 346 Ft" when the locale groups with commas.
 */
fun formatHuf(v: Double): String =
    "${"%,.0f".format(v).replace(',', ' ')} Ft"

fun formatKm(v: Double): String =
    "${"%.1f".format(v)} km"

fun isAccessibilityServiceEnabled(context: Context): Boolean {
    val expected = "${context.packageName}/${MonitorAccessibilityService::class.java.name}"
    val enabled = Settings.Secure.getString(
        context.contentResolver,
        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
    ) ?: return false
    // The setting is a colon-separated list of package/class names; a missing setting means
    // nothing is enabled.
    return enabled.split(':').any { it.equals(expected, ignoreCase = true) }
}

fun loadInstalledApps(context: Context): List<InstalledApp> {
    val pm = context.packageManager
    val intent = Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER)
    // One entry is kept per package (the first launcher activity). This app is left out, and
    // labels are sorted case-insensitively.
    return pm.queryIntentActivities(intent, 0)
        .map { InstalledApp(it.loadLabel(pm).toString(), it.activityInfo.packageName) }
        .distinctBy { it.packageName }
        .filterNot { it.packageName == context.packageName }
        .sortedBy { it.label.lowercase() }
}

/**
 * Weeks start on Monday, and a Monday maps to itself.
 */
fun LocalDate.startOfWeek(): LocalDate = with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

fun LocalDate.startOfMonth(): LocalDate = withDayOfMonth(1)

/** Sum the given period's days from session history + per-day stats. */
fun computeTotals(context: Context, sessions: List<WorkSession>, days: List<LocalDate>): PeriodTotals {
    val keys = days.map { dateKeyOf(it) }.toSet()
    var minutes = 0
    // A session counts wholly toward its start day, even if it runs past midnight.
    for (s in sessions) if (keys.contains(dateKeyOf(s.start))) minutes += s.durationMin
    var deliveries = 0
    var km = 0.0
    var earnings = 0.0
    for (d in days) {
        val row = DayStatsStore.get(context, dateKeyOf(d))
        // Days with no stored stats add nothing.
        if (row != null) {
            deliveries += row.deliveries
            km += row.km
            earnings += row.earnings
        }
    }
    return PeriodTotals(minutes, deliveries, km, earnings)
}
