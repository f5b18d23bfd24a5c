/*
 * Holds summed work figures. For example, 90 minutes and 3000 earnings give 1.5 hours and an
 * hourly rate of 2000, while zero minutes give an hourly rate of 0.0.
 */
package hu.talvavio.futarfigyelo

data class PeriodTotals(
    val minutes: Int,
    val deliveries: Int,
    val km: Double,
    val earnings: Double
) {
    val hours: Double get() = minutes / 60.0
    val hourly: Double get() = if (hours > 0) earnings / hours else 0.0
}
