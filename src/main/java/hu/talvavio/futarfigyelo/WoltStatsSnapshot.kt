package hu.talvavio.futarfigyelo

/**
 * dateKey can name an earlier day than capturedAt when a past single day is shown.
 */
data class WoltStatsSnapshot(
    val deliveries: Int,   // teljesített szállítások száma
    val km: Double,        // "148,03 km" → 148.03
    val earnings: Double,  // "32 140 Ft" → 32140.0 (HUF)
    val capturedAt: Long,
    val dateKey: String    // melyik nap adatai: "yyyy-MM-dd"
)
