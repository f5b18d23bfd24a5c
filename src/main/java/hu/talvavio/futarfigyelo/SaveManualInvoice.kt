/*
 * Builds an invoice from the manual-entry form's text fields and passes it to onSave. Nothing is
 * saved unless both period dates parse with the given formatter.
 */
package hu.talvavio.futarfigyelo

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.format.DateTimeFormatter

internal class SaveManualInvoice(
    private val onSave: (InvoiceRecord) -> Unit,
    private val formatter: DateTimeFormatter,
    private val periodStart: MutableState<String>,
    private val periodEnd: MutableState<String>,
    private val taxable: MutableState<String>,
    private val tip: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // A date that fails to parse becomes null instead of throwing, so the save is skipped
        // without any message.
        val start = runCatching { LocalDate.parse(periodStart.value, formatter) }.getOrNull()
        val end = runCatching { LocalDate.parse(periodEnd.value, formatter) }.getOrNull()
        if (start != null && end != null) {
            // Accept a decimal comma as well as a decimal point
            val t = taxable.value.replace(',', '.').toDoubleOrNull() ?: 0.0
            // Blank or unparsable amounts fall back to 0.0. For example, taxable "1200,5" and an
            // empty tip give a total of 1200.5.
            val tp = tip.value.replace(',', '.').toDoubleOrNull() ?: 0.0
            // The millisecond suffix keeps ids distinct when the same period is entered more than
            // once.
            val id = "manual-$start-$end-${System.currentTimeMillis()}"
            onSave(
                InvoiceRecord(
                    id,
                    start,
                    end,
                    t,
                    tp,
                    t + tp,
                    System.currentTimeMillis(),
                ),
            )
        }
    }
}
