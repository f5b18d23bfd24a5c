/*
 * Drives the main activity under Robolectric and checks, through Compose semantics, what its
 * today, history and settings screens show for data seeded into the session and day-stats stores
 * or system settings. Each test seeds first and only then calls launchMain, because the empty
 * compose rule starts no activity on its own.
 */
package hu.talvavio.futarfigyelo

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The 2000dp tall screen lets lower cards be laid out, so they are found without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ScreensTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun at(day: LocalDate, hour: Int) = day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private fun work(day: LocalDate, minutes: Int, earnings: Double) {
        SessionStore.add(app, WorkSession("s-$day", at(day, 8), at(day, 8) + minutes * 60_000L, minutes))
        DayStatsStore.update(app, WoltStatsSnapshot(10, 100.0, earnings, 0L, dateKeyOf(day)))
    }

    @Test fun todayShowsTheRunningClockAndTheDayTotals() {
        val now = System.currentTimeMillis()
        // 3 725 000 ms is 1 h 2 min 5 s, so the running clock must begin with 01:02 even if a few
        // seconds pass.
        Prefs.get(app).edit().putLong(Prefs.KEY_SESSION_START_AT, now - 3_725_000L).putString(Prefs.KEY_LAST_STATUS, "Online").commit()
        SessionStore.add(app, WorkSession("done", now - 7_200_000L, now - 5_400_000L, 30))
        DayStatsStore.update(app, WoltStatsSnapshot(12, 148.03, 32140.0, now, DayStatsStore.todayKey()))
        launchMain()
        compose.onNodeWithText("Online").assertExists()
        compose.onNodeWithText("01:02:", substring = true).assertExists()
        // The 30 finished minutes plus 62 running ones make 92 min, shown as 1 ó 32 p. 32 140 Ft
        // over 92/60 h is about 20 961 Ft per hour, and 148.03 km is shown to one decimal.
        for (text in listOf("1 ó 32 p", "32 140 Ft", "20 961 Ft/ó", "12 db", "148.0 km", "30 p")) compose.onNodeWithText(text).assertExists()
    }

    @Test fun historyStepsWeeksAndMonthsAndShowsAChosenDay() {
        val today = LocalDate.now()
        val weekAgo = today.minusWeeks(1)
        work(today, 60, 10000.0)
        work(weekAgo, 30, 5000.0)
        launchMain()
        compose.onNodeWithText("Előzmények").performClick()
        compose.onAllNodesWithText("10 000 Ft").assertCountEquals(2) // the week and today's card
        compose.onNodeWithContentDescription("Előző").performClick()
        compose.onNodeWithText("5 000 Ft").assertExists()
        compose.onNodeWithText("Hónap").performClick()
        // The month view, reached from the earlier week, sums 10 000 and 5 000 only when both days
        // fall in one month.
        compose.onNodeWithText(if (today.month == weekAgo.month) "15 000 Ft" else "5 000 Ft").assertExists()

        val days = compose.onAllNodesWithText("${weekAgo.dayOfMonth}")
        // A day number can match more than one node. Low numbers take the first match and higher
        // ones the last, skipping same-numbered cells around the shown month.
        days[if (weekAgo.dayOfMonth <= 13) 0 else days.fetchSemanticsNodes().size - 1].performClick()
        val title = weekAgo.format(DateTimeFormatter.ofPattern("yyyy. MMMM d., EEEE", Locale("hu"))).replaceFirstChar { it.uppercase() }
        compose.onNodeWithText(title).assertExists()
        // The work helper starts every session at 08:00, so the 30-minute one lists as 08:00 –
        // 08:30.
        compose.onNodeWithText("08:00 – 08:30").assertExists()
    }

    @Test fun settingsPicksTheWatchedAppAndFollowsTheAccessibilitySetting() {
        val courier = ComponentName(COURIER, "$COURIER.Main")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(courier)
            addIntentFilterForActivity(courier, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        launchMain()
        compose.onNodeWithText("Beállítások").performClick()
        compose.onNodeWithText("Nincs engedélyezve").assertExists()
        compose.onNodeWithText("App kiválasztása").performClick()
        compose.onNodeWithText(COURIER, substring = true).performClick()
        assertEquals(COURIER, Prefs.get(app).getString(Prefs.KEY_TARGET_PACKAGE, null))

        // The service is listed second, after an unrelated one, so the screen must find it inside
        // the colon-separated list. Advancing the compose clock by 1 100 ms is what lets the
        // screen show the new state.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.example.other/.Reader:${app.packageName}/${MonitorAccessibilityService::class.java.name}")
        compose.mainClock.advanceTimeBy(1_100)
        compose.onNodeWithText(COURIER).assertExists()
        compose.onNodeWithText("Engedélyezve").assertExists()
    }
}
