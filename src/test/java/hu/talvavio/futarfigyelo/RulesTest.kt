package hu.talvavio.futarfigyelo

import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun computeTotalsSumsOnlyTheGivenDays() {
        val monday = LocalDate.of(2026, 3, 2)
        fun startOf(d: LocalDate) = d.atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val sessions = listOf(
            WorkSession("a", startOf(monday), 0L, 90),
            WorkSession("b", startOf(monday.plusDays(1)), 0L, 30),
            WorkSession("c", startOf(monday.minusDays(1)), 0L, 600),
        )
        DayStatsStore.update(app, WoltStatsSnapshot(4, 20.5, 3000.0, 0L, "2026-03-02"))
        DayStatsStore.update(app, WoltStatsSnapshot(6, 30.0, 5000.0, 0L, "2026-03-01"))
        val totals = computeTotals(app, sessions, listOf(monday, monday.plusDays(1)))
        assertEquals(PeriodTotals(120, 4, 20.5, 3000.0), totals)
        assertEquals(1500.0, totals.hourly, 0.001)
        assertEquals(0.0, PeriodTotals(0, 0, 0.0, 3000.0).hourly, 0.0)
    }

    @Test fun formatsShowUnits() {
        assertEquals("1 ó 2 p", formatElapsed(3_725_000L))
        assertEquals("0 p", formatElapsed(59_999L))
        assertEquals("1 234 567 Ft", formatHuf(1_234_567.4))
        assertEquals("148.0 km", formatKm(148.03))
    }

    @Test fun quarterLabelNamesTheMonthsInHungarian() {
        assertEquals("2026. jan–márc", TaxDeadlines.quarterLabel(2026, 1))
        assertEquals("2026. júl–szept", TaxDeadlines.quarterLabel(2026, 3))
    }

    @Test fun eachQuarterHasItsDeadlineMovedOffWeekends() {
        assertEquals(LocalDate.of(2026, 4, 13), TaxDeadlines.deadlineFor(2026, 1)) // the 12th is a Sunday
        assertEquals(LocalDate.of(2026, 7, 13), TaxDeadlines.deadlineFor(2026, 2))
        assertEquals(LocalDate.of(2026, 10, 12), TaxDeadlines.deadlineFor(2026, 3))
        assertEquals(LocalDate.of(2027, 1, 12), TaxDeadlines.deadlineFor(2026, 4))
        assertEquals(LocalDate.of(2025, 10, 13), TaxDeadlines.deadlineFor(2025, 3)) // the 12th is a Sunday
    }

    @Test fun nextDeadlineIsThePreviousQuartersUntilItPasses() {
        assertEquals(Triple(LocalDate.of(2027, 1, 12), 2026, 4), TaxDeadlines.nextDeadline(LocalDate.of(2026, 12, 18)))
        assertEquals(Triple(LocalDate.of(2027, 1, 12), 2026, 4), TaxDeadlines.nextDeadline(LocalDate.of(2027, 1, 12)))
        assertEquals(Triple(LocalDate.of(2027, 4, 12), 2027, 1), TaxDeadlines.nextDeadline(LocalDate.of(2027, 1, 13)))
        assertEquals(Triple(LocalDate.of(2026, 4, 13), 2026, 1), TaxDeadlines.nextDeadline(LocalDate.of(2026, 4, 6)))
    }
}
