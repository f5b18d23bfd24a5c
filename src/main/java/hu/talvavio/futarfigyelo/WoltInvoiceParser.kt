/*
 * Turns the text of a Wolt invoice or payout summary into an InvoiceRecord, returning null when
 * the period, reference or taxable amount can't be found. parse reads the period and reference
 * first, then picks label regexes by document type. Each amount goes through findAmount and
 * parseHuAmount, which read Hungarian-formatted numbers. A missing tip becomes 0, a missing total
 * becomes taxable plus tip, and importedAt is stamped with the current time.
 */
package hu.talvavio.futarfigyelo

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Parses the text content of a Wolt courier invoice or a
 * "Kifizetési összefoglaló" (payout summary) into an [InvoiceRecord].
 */
object WoltInvoiceParser {

    private val DATE_FMT = DateTimeFormatter.ofPattern("dd.MM.yyyy")

    private val PERIOD = Regex(
        """(\d{2}\.\d{2}\.\d{4})\s*[-–]\s*(\d{2}\.\d{2}\.\d{4})"""
    )

    fun parse(text: String): InvoiceRecord? {
        // The first date range wins, with a hyphen or en dash between the dates. A date that fails
        // to parse yields null.
        val period = PERIOD.find(text) ?: return null
        val periodStart = runCatching {
            LocalDate.parse(period.groupValues[1], DATE_FMT)
        }.getOrNull() ?: return null
        val periodEnd = runCatching {
            LocalDate.parse(period.groupValues[2], DATE_FMT)
        }.getOrNull() ?: return null

        val isPayout = text.contains("Kifizetési összefoglaló")
        // A "Hivatkozás" token is preferred over "Számlaszám". The match runs up to the next
        // whitespace and becomes the record id.
        val reference = Regex("""Hivatkozás:?\s*(\S+)""").find(text)?.groupValues?.get(1)
            ?: Regex("""Számlaszám:?\s*(\S+)""")
                .find(text)?.groupValues?.get(1)
            ?: return null

        val taxable: Double
        val tip: Double
        val total: Double
        if (isPayout) {
            // In payout summaries the number follows the label directly. It may hold spaces, dots
            // and commas, and must end in a digit.
            taxable = findAmount(text, Regex("Adóköteles kereset összesen\\s*\\(borravaló nélkül\\)\\s*([\\d\\s.,]+\\d)"))
                ?: return null
            tip = findAmount(text, Regex("Borravaló\\s+([\\d\\s.,]+\\d)")) ?: 0.0
            total = findAmount(text, Regex("Kifizetés összege\\s*([\\d\\s.,]+\\d)")) ?: (taxable + tip)
        } else {
            // In invoices the first amount with two decimal places within 120 characters after the
            // label is taken lazily, since table layouts put other text between the label and the
            // number.
            taxable = findAmount(text, Regex("Futár szolgáltatás[\\s\\S]{0,120}?(\\d[\\d\\s]*,\\d{2})"))
                ?: return null
            tip = findAmount(text, Regex("Borravaló[\\s\\S]{0,120}?(\\d[\\d\\s]*,\\d{2})")) ?: 0.0
            total = findAmount(text, Regex("Végösszeg[\\s\\S]{0,120}?(\\d[\\d\\s]*,\\d{2})"))
                ?: (taxable + tip)
        }

        return InvoiceRecord(
            id = reference,
            periodStart = periodStart,
            periodEnd = periodEnd,
            taxableEarnings = taxable,
            tip = tip,
            total = total,
            importedAt = System.currentTimeMillis(),
        )
    }

    private fun findAmount(text: String, pattern: Regex): Double? {
        val raw = pattern.find(text)?.groupValues?.get(1) ?: return null
        return parseHuAmount(raw)
    }

    /** “172 889,95” → 172889.95 */
    private fun parseHuAmount(raw: String): Double? {
        // Removes spaces (including non-breaking ones) and makes the comma the decimal point, e.g.
        // "172 889,95" becomes "172889.95". Unparseable text gives null.
        val cleaned = raw.replace("\u00A0", "").replace(" ", "").replace(",", ".").trim().trimEnd('.')
        return cleaned.toDoubleOrNull()
    }
}
