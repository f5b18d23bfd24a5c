package hu.talvavio.futarfigyelo

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/**
 * Negyedévenkénti bevallás határidők:
 *   Q1 (Jan–Mar) befizetési határidő: április 12.
 *   Q2 (Ápr–Jún) befizetési határidő: július 12.
 *   Q3 (Júl–Szep) befizetési határidő: október 12.
 *   Q4 (Okt–Dec) befizetési határidő: következő év január 12.
 *
 * Ha a határidő szombatra vagy vasárnapra esik, a következő munkanap a
 * hivatalos határidő.
 */
object TaxDeadlines {

    fun quarterOf(date: LocalDate): Int = ((date.monthValue - 1) / 3) + 1

    fun quarterRange(year: Int, quarter: Int): Pair<LocalDate, LocalDate> {
        val startMonth = (quarter - 1) * 3 + 1
        val start = LocalDate.of(year, startMonth, 1)
        return start to start.plusMonths(3).minusDays(1)
    }

    /**
     * Visszaadja a megadott negyedévhez tartozó befizetési határidőt.
     * Q1→04.12, Q2→07.12, Q3→10.12, Q4→következő év 01.12.
     */
    fun deadlineFor(year: Int, quarter: Int): LocalDate {
        val deadlineMonth = quarter * 3 + 1
        var d = if (deadlineMonth > 12) {
            LocalDate.of(year + 1, deadlineMonth - 12, 12)
        } else {
            LocalDate.of(year, deadlineMonth, 12)
        }
        while (d.dayOfWeek == DayOfWeek.SATURDAY || d.dayOfWeek == DayOfWeek.SUNDAY) {
            d = d.plusDays(1)
        }
        return d
    }

    /**
     * Visszaadja a következő aktuális (még fel nem telt) határidőt.
     * @return Triple(deadline, year, quarter)
     */
    fun nextDeadline(today: LocalDate): Triple<LocalDate, Int, Int> {
        // The previous quarter's deadline falls in today's quarter, so it is the first candidate.
        val q = if (quarterOf(today) == 1) 4 else quarterOf(today) - 1
        var year = if (q == 4) today.year - 1 else today.year
        var deadline = deadlineFor(year, q)

        if (deadline.isBefore(today)) {
            val nextQ = if (q == 4) { year += 1; 1 } else q + 1
            deadline = deadlineFor(year, nextQ)
            return Triple(deadline, year, nextQ)
        }
        return Triple(deadline, year, q)
    }

    fun quarterLabel(year: Int, quarter: Int): String {
        val (start, end) = quarterRange(year, quarter)
        val startMon = start.month.getDisplayName(TextStyle.SHORT, Locale("hu")).trimEnd('.')
        val endMon = end.month.getDisplayName(TextStyle.SHORT, Locale("hu")).trimEnd('.')
        return "$year. $startMon–$endMon"
    }
}
