/*
 * Builds the "today" tab from values stored by other parts of the app, re-reading them whenever
 * the tick argument changes. Preferences give the live session start, the last status and whether
 * the target app is in the foreground; the session and day-stats stores give today's finished
 * sessions and figures. TodayScreen derives the running clock, status label and period totals from
 * these and passes them down to StatusRing, SummaryCard and one SessionRow per session.
 */
package hu.talvavio.futarfigyelo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * "Ma" tab: status ring with the live session clock, the foreground line,
 * today's summary stats, and today's recorded sessions.
 */
@Composable
fun TodayScreen(tick: Int) {
    val context = LocalContext.current
    val prefs = remember { Prefs.get(context) }
    // Each value keyed on tick is read again from storage on every tick, so this screen only
    // reflects changes when the caller advances the tick.
    val lastStatus = remember(tick) { prefs.getString(Prefs.KEY_LAST_STATUS, null) }
    // A start of 0 means no session is running; every online check below relies on this.
    val sessionStartAt = remember(tick) { prefs.getLong(Prefs.KEY_SESSION_START_AT, 0L) }
    val inForeground = remember(tick) { prefs.getBoolean(Prefs.KEY_TARGET_IN_FOREGROUND, false) }

    val today = remember(tick) { LocalDate.now() }
    // The key is recomputed only when the date itself changes, not on every tick.
    val todayKey = remember(today) { dateKeyOf(today) }

    // Only sessions whose start maps to today's key are kept, so a session that started yesterday
    // and ran past midnight does not appear; they are listed newest first.
    val sessions = remember(tick) {
        SessionStore.all(context)
            .filter { dateKeyOf(it.start) == todayKey }
            .sortedByDescending { it.start }
    }
    // Null when no figures are stored for today; the totals then fall back to zero.
    val stats = remember(tick) { DayStatsStore.get(context, todayKey) }

    var completedMinutes = 0
    for (s in sessions) {
        completedMinutes += s.durationMin
    }
    // Minutes of the still running session are added on top of the finished ones.
    val liveMinutes = if (sessionStartAt > 0L) {
        ((System.currentTimeMillis() - sessionStartAt) / 60000).toInt()
    } else 0
    val totals = PeriodTotals(
        completedMinutes + liveMinutes,
        stats?.deliveries ?: 0,
        stats?.km ?: 0.0,
        stats?.earnings ?: 0.0,
    )

    var liveElapsedMs = 0L
    val isOnline = sessionStartAt > 0L
    if (isOnline) {
        liveElapsedMs = System.currentTimeMillis() - sessionStartAt
    }
    // Worked example: 3,725,000 ms gives 3725 s, so h = 1, m = 2, s = 5 and the text "01:02:05".
    val clockText = remember(liveElapsedMs, isOnline) {
        if (!isOnline) {
            "—"
        } else {
            val totalSec = liveElapsedMs / 1000
            val h = totalSec / 3600
            val m = totalSec % 3600 / 60
            val s = totalSec % 60
            String.format("%02d:%02d:%02d", h, m, s)
        }
    }
    // "Offline" needs some status to have been stored; with nothing stored yet, the unknown label
    // is shown.
    val statusLabel = when {
        isOnline -> "Online"
        lastStatus != null -> "Offline"
        else -> "Ismeretlen"
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Column {
            Text(
                "Futár Figyelő",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.ExtraBold,
            )
            Text(
                if (isOnline) "Éppen dolgozol — szép munka!" else "Készen áll a figyelésre",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            StatusRing(isOnline, liveElapsedMs, clockText, statusLabel)
        }

        Text(
            if (inForeground) "A Wolt app most előtérben van" else "A Wolt app nincs előtérben — a figyelés háttérben is fut",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )

        val hint = if (stats != null) {
            // Whole minutes since the stats were last saved, rounded down.
            val minutesAgo = (System.currentTimeMillis() - stats.updatedAt) / 60000
            "A kereset/km/kiszállítás a Wolt Statisztikák > Ma fülérről jött, utoljára $minutesAgo perce frissült."
        } else {
            "Kereset/km/kiszállítás adat még nincs — nyisd meg a Wolt appban a Statisztikák > Ma fület."
        }
        SummaryCard("Mai összesítő", totals, hint)

        Card {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Mai munkaszakaszok", style = MaterialTheme.typography.titleMedium)
                // The placeholder appears only when there are no finished sessions and no live
                // one; with only a live session, the card shows just its title.
                if (sessions.isEmpty() && sessionStartAt <= 0L) {
                    Text(
                        "Még nincs rögzített munkaidő ma. Lépj online a Wolt appban, hogy elinduljon a mérés.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    sessions.forEach { s ->
                        SessionRow(s)
                    }
                }
            }
        }
    }
}

/** The live clock in a ring that fills over each hour online; offline it stays empty and grey. */
@Composable
fun StatusRing(isOnline: Boolean, liveElapsedMs: Long, clockText: String, statusLabel: String) {
    val color = if (isOnline) AppPrimary else AppOnSurfaceVariant
    Box(modifier = Modifier.size(200.dp), contentAlignment = Alignment.Center) {
        // The fill restarts each hour: 5,400,000 ms leaves 1,800,000 after the modulo, giving 0.5,
        // a half-filled ring.
        CircularProgressIndicator(
            progress = { if (isOnline) (liveElapsedMs % 3_600_000L) / 3_600_000f else 0f },
            modifier = Modifier.fillMaxSize(),
            color = color,
            strokeWidth = 12.dp,
            trackColor = AppSurfaceVariant,
        )
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(clockText, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Text(statusLabel, color = color, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * Wraps the stat grid built by totalsItems from the totals, with a small hint line under it. The
 * title and hint are passed in, so the same card can show other periods.
 */
@Composable
fun SummaryCard(title: String, totals: PeriodTotals, hint: String) {
    Card {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            StatGrid(totalsItems(totals))
            Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** One session: its start and end time, and its length. */
@Composable
fun SessionRow(s: WorkSession) {
    // Remembered once per row; times are shown in the device's current time zone.
    val fmt = remember { DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(
            "${fmt.format(Instant.ofEpochMilli(s.start))} – ${fmt.format(Instant.ofEpochMilli(s.end))}",
            style = MaterialTheme.typography.bodyMedium,
        )
        // The stored duration is whole minutes, so it is turned into milliseconds before
        // formatting, and seconds always show as zero.
        Text(formatElapsed(s.durationMin * 60_000L), color = AppPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
    }
}
