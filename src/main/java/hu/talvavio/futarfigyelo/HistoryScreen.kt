/*
 * Shows a history screen that totals work sessions and stored day statistics over a week or a
 * month, above a month calendar and a detail card for one chosen day. HistoryScreen owns all the
 * state: the period kind, a reference date driving the totals, the calendar's shown month and the
 * selected day. It loads sessions and the stored stats JSON again whenever tick changes, and
 * passes them down to CalendarGrid through lambdas and to DayDetailCard as arguments. The period
 * arrows move the reference date and pull the calendar along, while the calendar's own arrows
 * change only the shown month. StatGrid lays out the label/value pairs that totalsItems builds,
 * for both the period card and the day card.
 */
package hu.talvavio.futarfigyelo

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

@Composable
fun HistoryScreen(tick: Int) {
    val context = LocalContext.current
    // Held with plain remember, so the chosen period and dates reset to the current week and today
    // when the composable leaves composition.
    var period by remember { mutableStateOf(Period.WEEK) }
    var refDate by remember { mutableStateOf(LocalDate.now()) }

    // A kiválasztott nap + az egész vizsgált hónap DayStats-ban (naptár
    // kereset-jelzéshez).
    var selectedDate by remember { mutableStateOf(LocalDate.now()) }
    // Always the 1st of a month: every assignment either calls withDayOfMonth(1) or adds or
    // subtracts whole months from a 1st, which keeps the day at 1.
    var calendarMonth by remember { mutableStateOf(LocalDate.now().withDayOfMonth(1)) }

    // Keyed on tick, so new sessions show while this screen stays in composition.
    val sessions = remember(tick) { SessionStore.all(context) }
    // Looked up on each tick; the day stats below are parsed again only when this stored JSON changes.
    val storedStats = remember(tick) { Prefs.get(context).getString(DayStatsStore.KEY, null) }
    // Covers the whole 6-week grid (42 days from the week start of the 1st), including days of
    // neighbouring months. Stats are read again when calendarMonth or the stored stats change, not on
    // every recomposition.
    val monthStats = remember(calendarMonth, storedStats) {
        // Each change of month or stored stats makes 42 DayStatsStore.get calls, one per grid
        // cell, so the calendar's lookups are plain map reads.
        val gridStart = calendarMonth.withDayOfMonth(1).startOfWeek()
        // A havi rácson (6 hét) látható összes nap DayStats-ja, egyszerre.
        (0 until 42).associate { gridStart.plusDays(it.toLong()).let { d -> dateKeyOf(d) to DayStatsStore.get(context, dateKeyOf(d)) } }
    }

    // A week gives 7 consecutive days from the week start. A month gives lengthOfMonth days from
    // the month start, so February of a leap year yields 29 entries.
    val periodDays = remember(period, refDate) {
        if (period == Period.WEEK) {
            val s = refDate.startOfWeek(); (0..6).map { s.plusDays(it.toLong()) }
        } else {
            val s = refDate.startOfMonth(); (0 until s.lengthOfMonth()).map { s.plusDays(it.toLong()) }
        }
    }
    // Keyed on the day list's contents, the sessions and the stored stats, so the totals are
    // recomputed only when the period, the reference date or the stored data change.
    val totals = remember(periodDays, sessions, storedStats) { computeTotals(context, sessions, periodDays) }

    // The week label formats both ends with "MMM d." in Hungarian, and the month label uses "yyyy.
    // MMMM".
    val periodLabel = remember(period, refDate) {
        if (period == Period.WEEK) {
            val s = refDate.startOfWeek(); val e = s.plusDays(6)
            val fmt = DateTimeFormatter.ofPattern("MMM d.", Locale("hu"))
            "${s.format(fmt)} – ${e.format(fmt)}"
        } else refDate.format(DateTimeFormatter.ofPattern("yyyy. MMMM", Locale("hu")))
    }

    // The padding comes after verticalScroll, so it lies inside the scrolled content and scrolls
    // with it.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("Előzmények", style = MaterialTheme.typography.headlineMedium)

        // Hét/Hónap kapcsoló
        SegmentedPeriodToggle(selected = period, onSelect = { period = it; calendarMonth = refDate.withDayOfMonth(1) })

        // Időszak léptetése + számok
        Card {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // refDate is assigned first and then read back in the same lambda, so
                    // calendarMonth follows the new value. minusMonths clamps the day, so March 31
                    // steps to the last day of February.
                    IconButton(onClick = {
                        if (period == Period.WEEK) refDate = refDate.minusWeeks(1) else refDate = refDate.minusMonths(1)
                        calendarMonth = refDate.withDayOfMonth(1)
                    }) { Icon(Icons.Rounded.ChevronLeft, contentDescription = "Előző") }
                    Text(periodLabel, style = MaterialTheme.typography.titleSmall)
                    IconButton(onClick = {
                        if (period == Period.WEEK) refDate = refDate.plusWeeks(1) else refDate = refDate.plusMonths(1)
                        calendarMonth = refDate.withDayOfMonth(1)
                    }) { Icon(Icons.Rounded.ChevronRight, contentDescription = "Következő") }
                }
                // Recomputed through totals only when the period, the reference date, the sessions
                // or the stored stats change.
                StatGrid(totalsItems(totals))
            }
        }

        // Havi naptár: keresetes napok kiemelve. A HETES nézet a kiválasztott
        // hét napjait emeli ki (más háttérrel); a HAVI nézet a kiválasztást.
        Card {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // These arrows move only the calendar. The period totals above stay the same.
                    IconButton(onClick = { calendarMonth = calendarMonth.minusMonths(1) }) { Icon(Icons.Rounded.ChevronLeft, contentDescription = "Előző hónap") }
                    Text(calendarMonth.format(DateTimeFormatter.ofPattern("yyyy. MMMM", Locale("hu"))), style = MaterialTheme.typography.titleSmall)
                    IconButton(onClick = { calendarMonth = calendarMonth.plusMonths(1) }) { Icon(Icons.Rounded.ChevronRight, contentDescription = "Következő hónap") }
                }
                // An inclusive range of seven days. It is null in month view, so no week tint is
                // drawn there.
                val weekHighlight: ClosedRange<LocalDate>? =
                    if (period == Period.WEEK) {
                        val s = refDate.startOfWeek(); s..s.plusDays(6)
                    } else null
                // Only positive earnings are passed on, so a day whose stats hold zero earnings
                // falls back to the session dot. The session check scans every session for each of
                // the 42 cells.
                CalendarGrid(
                    month = calendarMonth,
                    selectedDate = selectedDate,
                    weekHighlight = weekHighlight,
                    dayEarnings = { d -> monthStats[dateKeyOf(d)]?.earnings?.takeIf { it > 0 } },
                    dayHasSession = { d -> sessions.any { dateKeyOf(it.start) == dateKeyOf(d) } },
                    onSelect = { selectedDate = it }
                )
            }
        }

        // A kiválasztott nap részletei.
        DayDetailCard(context, selectedDate, sessions, storedStats)
    }
}

@Composable
fun SegmentedPeriodToggle(selected: Period, onSelect: (Period) -> Unit) {
    // A 999.dp radius is larger than half the row height, so the ends come out fully rounded, like
    // a pill.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(999.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(999.dp))
            .padding(4.dp),
        horizontalArrangement = Arrangement.Start
    ) {
        // The two options share the width equally through weight(1f). Only the one equal to
        // selected gets the filled background and the primary text color.
        for ((p, label) in listOf(Period.WEEK to "Hét", Period.MONTH to "Hónap")) {
            val active = p == selected
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (active) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                    .clickable { onSelect(p) }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    label,
                    color = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }
    }
}

@Composable
fun CalendarGrid(
    month: LocalDate,
    selectedDate: LocalDate,
    weekHighlight: ClosedRange<LocalDate>?,
    dayEarnings: (LocalDate) -> Double?,
    dayHasSession: (LocalDate) -> Boolean,
    onSelect: (LocalDate) -> Unit
) {
    // The grid always starts at the week start of the 1st, so it shows trailing days of the
    // previous month in its first row.
    val first = month.withDayOfMonth(1)
    val gridStart = first.startOfWeek()
    // Read during composition, so the today outline moves to a new date only when the grid
    // recomposes.
    val today = LocalDate.now()

    Column {
        // Hétfőtől.
        Row(Modifier.fillMaxWidth()) {
            // The header order is fixed Monday to Sunday, and each column lines up with the cells
            // built from gridStart below.
            for (dow in listOf(DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY, DayOfWeek.FRIDAY, DayOfWeek.SATURDAY, DayOfWeek.SUNDAY)) {
                // Hungarian short day names are shown whole, so Wednesday and Saturday differ.
                Text(
                    dow.getDisplayName(TextStyle.SHORT, Locale("hu")),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // Six rows of seven are always drawn. A 31-day month whose 1st lands in the seventh column
        // needs one cell of row one plus 30 days over five more rows.
        for (week in 0 until 6) {
            Row(Modifier.fillMaxWidth()) {
                for (dayInWeek in 0 until 7) {
                    // For example, week 2 and dayInWeek 3 give index 17, which is gridStart plus
                    // 17 days.
                    val index = week * 7 + dayInWeek
                    val day = gridStart.plusDays(index.toLong())
                    // Comparing only the month value is enough here, because the 42-day window
                    // can't hold the same month of another year.
                    val inMonth = day.month == month.month
                    val isToday = day == today
                    val isSelected = day == selectedDate
                    // A null range gives null, which is not true, so inWeek is false in month
                    // view.
                    val inWeek = weekHighlight?.let { day in it } == true
                    val earnings = dayEarnings(day)
                    val hasSession = dayHasSession(day)

                    // Háttér sorrendje: kiválasztott > keresetes > semleges.
                    val bg = when {
                        // A selected day gets the two-colour gradient. An earnings day gets a
                        // solid colour written as a two-stop brush of one colour, so one
                        // background(Brush) call covers every case.
                        isSelected -> Brush.linearGradient(listOf(AppPrimary, AppSecondary))
                        earnings != null && earnings > 0 -> Brush.linearGradient(
                            listOf(AppPrimaryContainer, AppPrimaryContainer)
                        )
                        else -> Brush.linearGradient(listOf(Color.Transparent, Color.Transparent))
                    }

                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(0.82f)
                            .padding(2.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (inWeek && !isSelected) MaterialTheme.colorScheme.secondary.copy(alpha = 0.10f) else Color.Transparent)
                            .background(bg)
                            .border(
                                width = if (isToday && !isSelected) 1.5.dp else 0.dp,
                                color = if (isToday && !isSelected) AppPrimary else Color.Transparent,
                                shape = RoundedCornerShape(12.dp)
                            )
                            .clickable { onSelect(day) },
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(1.dp)) {
                            Text(
                                "${day.dayOfMonth}",
                                color = when {
                                    // A fixed dark colour is used on the selected gradient
                                    // whatever the theme, and the same colour is used for the
                                    // amount and the dot below.
                                    isSelected -> Color(0xFF1E1033)
                                    !inMonth -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
                                    else -> MaterialTheme.colorScheme.onSurface
                                },
                                fontWeight = if (isToday || isSelected) FontWeight.Bold else FontWeight.Normal,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // Earnings take precedence: the session dot appears only when there is
                            // no positive amount.
                            if (earnings != null && earnings > 0) {
                                Text(
                                    compactAmount(earnings),
                                    color = if (isSelected) Color(0xFF1E1033) else AppPrimary,
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            } else if (hasSession) {
                                // Nincs számlált kereset, de volt munkaidő → kis pont.
                                Box(Modifier.size(5.dp).clip(CircleShape).background(if (isSelected) Color(0xFF1E1033) else AppSecondary))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * 12345 gives "12e" after integer truncation, 2300 gives "2.3e" (the separator follows the default
 * locale), and 850.7 gives "850".
 */
private fun compactAmount(v: Double): String =
    if (v >= 1000) "${if (v >= 10000) (v / 1000).toInt() else String.format("%.1f", v / 1000)}e" else "${v.toInt()}"

/** A naptárban kiválasztott nap részletei: a nap munkamenetei + összesítő. */
@Composable
fun DayDetailCard(context: Context, date: LocalDate, sessions: List<WorkSession>, storedStats: String?) {
    val key = dateKeyOf(date)
    // Sessions are matched to the day by the date key of their start and listed in start order.
    val daySessions = remember(sessions, key) {
        sessions.filter { dateKeyOf(it.start) == key }.sortedBy { it.start }
    }
    // Keyed on the date and the stored stats, so they are read again for another day or after an update.
    val stats = remember(key, storedStats) { DayStatsStore.get(context, key) }
    // Working time comes from the day's sessions, and the deliveries, distance and earnings come
    // from the stored stats, each taken as zero when no stats exist.
    val totals = PeriodTotals(
        minutes = daySessions.sumOf { it.durationMin },
        deliveries = stats?.deliveries ?: 0,
        km = stats?.km ?: 0.0,
        earnings = stats?.earnings ?: 0.0
    )
    val fmt = remember { DateTimeFormatter.ofPattern("yyyy. MMMM d., EEEE", Locale("hu")) }

    Card {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                date.format(fmt).replaceFirstChar { it.uppercase() },
                style = MaterialTheme.typography.titleMedium
            )
            // The placeholder appears only when there are neither sessions nor stats. A day with
            // stats but no sessions still shows the grid, with zero working time.
            if (daySessions.isEmpty() && stats == null) {
                Text("Nincs rögzített adat ezen a napon.", style = MaterialTheme.typography.bodyMedium)
            } else {
                StatGrid(totalsItems(totals))
                if (daySessions.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // One SessionRow per session of the day, in the start order set above.
                        for (s in daySessions) SessionRow(s)
                    }
                }
            }
        }
    }
}

/** The label/value pairs of a period's or a day's totals. */
fun totalsItems(totals: PeriodTotals): List<Pair<String, String>> = listOf(
    "Munkaidő" to formatElapsed(totals.minutes * 60_000L),
    "Kereset" to formatHuf(totals.earnings),
    "Átlag órabér" to "${formatHuf(totals.hourly)}/ó",
    "Kiszállítás" to "${totals.deliveries} db",
    "Megtett táv" to formatKm(totals.km)
)

/** Label/value pairs, two to a row. */
@Composable
fun StatGrid(items: List<Pair<String, String>>) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // chunked(2) turns the five totals items into rows of 2, 2 and 1.
        for (row in items.chunked(2)) {
            Row(Modifier.fillMaxWidth()) {
                for ((label, value) in row) {
                    Column(Modifier.weight(1f)) {
                        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                        Text(value, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    }
                }
                // The spacer takes the second half of a one-item row, so the lone item keeps half
                // the width and lines up under the left column.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}
