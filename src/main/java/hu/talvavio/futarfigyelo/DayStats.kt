/*
 * Holds one day's delivery count, kilometres, earnings and last update time.
 */
package hu.talvavio.futarfigyelo

data class DayStats(
    val date: String,
    val deliveries: Int,
    val km: Double,
    val earnings: Double,
    val updatedAt: Long,
)
