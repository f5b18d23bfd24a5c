package hu.talvavio.futarfigyelo

import java.time.LocalDate

// One locally-stored invoice. `id` is the invoice number,
// used for duplicate detection.
data class InvoiceRecord(
    val id: String,
    val periodStart: LocalDate,
    val periodEnd: LocalDate,
    val taxableEarnings: Double,
    val tip: Double,
    val total: Double,
    val importedAt: Long,
)
