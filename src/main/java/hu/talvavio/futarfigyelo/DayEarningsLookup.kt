/*
 * Looks up a date's earnings by its dateKeyOf key; null when no stats exist.
 */
package hu.talvavio.futarfigyelo

import java.time.LocalDate

internal class DayEarningsLookup(
    private val monthStats: Map<String, DayStats>,
) : (LocalDate) -> Double? {
    override fun invoke(d: LocalDate): Double? = monthStats[dateKeyOf(d)]?.earnings
}
