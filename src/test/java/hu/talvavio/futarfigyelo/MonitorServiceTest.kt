package hu.talvavio.futarfigyelo

import android.app.AlarmManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.mockito.Mockito
import org.robolectric.Shadows.shadowOf

const val COURIER = "com.example.courier"

/** A node of the courier app's window, as the accessibility framework hands it over. */
fun node(id: String? = null, text: String? = null, desc: String? = null, selected: Boolean = false, vararg children: AccessibilityNodeInfo): AccessibilityNodeInfo =
    AccessibilityNodeInfo.obtain().apply {
        viewIdResourceName = id?.let { "$COURIER:id/$it" }
        this.text = text
        contentDescription = desc
        isSelected = selected
        children.forEach { shadowOf(this).addChild(it) }
    }

fun statusScreen(status: String) = node(children = arrayOf(node("NavigationDrawer.UserListItem.Subtitle", status)))

/** The stats view with the given header nodes (tab or dates) and values. */
fun statsScreen(deliveries: String, km: String?, earnings: String, vararg header: AccessibilityNodeInfo) = node(
    children = arrayOf(
        *header,
        node("DeliveriesCompleted", desc = "Teljesített szállítások, $deliveries"),
        *listOfNotNull(km?.let { node("Distance", desc = "Távolság, $it") }).toTypedArray(),
        node("StatsSection.Earnings", desc = "Kereset, $earnings"),
    ),
)

@RunWith(RobolectricTestRunner::class)
class MonitorServiceTest {
    private val service = Robolectric.setupService(MonitorAccessibilityService::class.java)
    private val prefs = Prefs.get(app)

    @Before fun chooseCourierApp() {
        prefs.edit().putString(Prefs.KEY_TARGET_PACKAGE, COURIER).commit()
    }

    private fun show(root: AccessibilityNodeInfo, pkg: String = COURIER, type: Int = AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
        shadowOf(service).setRootInActiveWindow(root)
        service.onAccessibilityEvent(AccessibilityEvent.obtain(type).apply { packageName = pkg })
    }

    @Test fun onlineThenOfflineStoresOneSessionAndItsReminder() {
        show(statusScreen("Online"))
        assertTrue(prefs.getLong(Prefs.KEY_SESSION_START_AT, 0L) > 0L)
        // As if the shift had begun 90 minutes ago.
        val start = System.currentTimeMillis() - 90 * 60_000L
        prefs.edit().putLong(Prefs.KEY_SESSION_START_AT, start).commit()
        show(statusScreen("Online"))
        assertEquals(start, prefs.getLong(Prefs.KEY_SESSION_START_AT, 0L))
        show(statusScreen("Offline"))

        val session = SessionStore.all(app).single()
        assertEquals(start, session.start)
        assertEquals(90, session.durationMin)
        assertEquals(0L, prefs.getLong(Prefs.KEY_SESSION_START_AT, 0L))
        assertEquals("Offline", prefs.getString(Prefs.KEY_LAST_STATUS, null))
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals(session.end + ReminderScheduler.REMIND_DELAY_MS, alarm.triggerAtTime)
        assertTrue(prefs.getBoolean(Prefs.KEY_TARGET_IN_FOREGROUND, false))
        assertTrue(prefs.getString(Prefs.KEY_LAST_DUMP, "")!!.contains("NavigationDrawer.UserListItem.Subtitle | Offline"))

        // The day's stats, read after the session, cancel its reminder.
        show(statsScreen("3", "12,5 km", "9 000 Ft", node(desc = "MA", selected = true)))
        assertNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
    }

    @Test fun statsViewUpdatesTheShownDayKeepingTheHighestValues() {
        show(statsScreen("12", "148,03 km", "32 140 Ft", node(desc = "MA", selected = true)))
        show(statsScreen("9", "150,5 km", "30 000 Ft", node(desc = "MA", selected = true)))
        val today = DayStatsStore.get(app, DayStatsStore.todayKey())!!
        assertEquals(12, today.deliveries)
        assertEquals(150.5, today.km, 0.001)
        assertEquals(32140.0, today.earnings, 0.001)

        show(statsScreen("7", "40 km", "11 000 Ft", node(text = "Mettől"), node(text = "2025. 3. 14."), node(text = "Meddig"), node(text = "2025. 3. 14.")))
        assertEquals(7, DayStatsStore.get(app, "2025-03-14")!!.deliveries)
    }

    @Test fun anotherAppInFrontClearsTheForegroundFlag() {
        show(statusScreen("Offline"))
        assertTrue(prefs.getBoolean(Prefs.KEY_TARGET_IN_FOREGROUND, false))
        show(node(text = "Üzenetek"), pkg = "com.example.chat", type = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        assertFalse(prefs.getBoolean(Prefs.KEY_TARGET_IN_FOREGROUND, true))
        // Only the watched app's screen is dumped.
        assertFalse(prefs.getString(Prefs.KEY_LAST_DUMP, "")!!.contains("Üzenetek"))
        assertNotNull(prefs.getString(Prefs.KEY_LAST_STATUS, null))
    }
}

@RunWith(RobolectricTestRunner::class)
class WoltParserTest {
    private val ma = node(desc = "MA", selected = true)

    @Test fun halfLoadedOrMultiDayStatsGiveNoSnapshot() {
        assertNull(WoltParser.findStatsSnapshot(statsScreen("5", null, "9 000 Ft", ma)))
        assertNull(WoltParser.findStatsSnapshot(statsScreen("5", "3 km", "9 000 Ft", node(text = "Mettől"), node(text = "2025. 3. 14."), node(text = "Meddig"), node(text = "2025. 3. 20."))))
        assertNull(WoltParser.findStatsSnapshot(statsScreen("5", "3 km", "9 000 Ft", node(text = "jan. 1. – jan. 2."))))
        assertNull(WoltParser.findStatsSnapshot(statsScreen("5", "3 km", "9 000 Ft", node(desc = "MA", selected = false))))
    }

    @Test fun shortDatesWithHungarianMonthNamesNameOneDay() {
        val jan1 = LocalDate.now().withDayOfYear(1).toString()
        for (header in listOf("Jan. 1.", "január 1. – jan. 1.")) {
            val snapshot = WoltParser.findStatsSnapshot(statsScreen("5", "3,5 km", "37\u00A0037 Ft", node(text = header)))!!
            assertEquals(jan1, snapshot.dateKey)
            assertEquals(37037.0, snapshot.earnings, 0.001)
        }
    }

    @Test fun aLeapDayIsTakenFromLastYearOrGivesNoSnapshot() {
        for ((today, key) in listOf(LocalDate.of(2025, 3, 10) to "2024-02-29", LocalDate.of(2026, 3, 10) to null)) {
            Mockito.mockStatic(LocalDate::class.java, Mockito.CALLS_REAL_METHODS).use { clock ->
                clock.`when`<LocalDate> { LocalDate.now() }.thenReturn(today)
                assertEquals(key, WoltParser.findStatsSnapshot(statsScreen("5", "3 km", "9 000 Ft", node(text = "febr. 29.")))?.dateKey)
            }
        }
    }
}
