package hu.talvavio.futarfigyelo

import android.content.Context
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

// Local store of imported invoices, kept as a JSON list in the Prefs
// SharedPreferences. `id` is the invoice number -> duplicate detection.
object InvoiceStore {

    private const val KEY = "invoices_json"

    fun all(context: Context): List<InvoiceRecord> {
        // A missing key falls back to "[]", so an empty store yields an empty list.
        val arr = JSONArray(Prefs.get(context).getString(KEY, "[]") ?: "[]")
        return (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
    }

    // Saves the invoice unless one with the same number is already stored.
    // Returns true on save, false when the number is a duplicate.
    fun addIfNew(context: Context, record: InvoiceRecord): Boolean {
        val existing = all(context)
        // Duplicates are judged by id alone; other fields of the new record are not compared.
        if (existing.any { it.id == record.id }) return false
        save(context, existing + record)
        return true
    }

    fun remove(context: Context, id: String) {
        // An unknown id leaves the list as it was and rewrites it unchanged.
        save(context, all(context).filter { it.id != id })
    }

    private fun save(context: Context, records: List<InvoiceRecord>) {
        val arr = JSONArray()
        records.forEach { arr.put(toJson(it)) }
        // apply() writes to disk in the background, but a following all() already sees the new
        // list.
        Prefs.get(context).edit().putString(KEY, arr.toString()).apply()
    }

    private fun toJson(r: InvoiceRecord): JSONObject = JSONObject().apply {
        put("id", r.id)
        // Dates are kept as ISO yyyy-MM-dd text, which LocalDate.parse reads back.
        put("periodStart", r.periodStart.toString())
        put("periodEnd", r.periodEnd.toString())
        put("taxableEarnings", r.taxableEarnings)
        put("tip", r.tip)
        put("total", r.total)
        put("importedAt", r.importedAt)
    }

    /**
     * A missing field makes the getters throw, so one bad entry fails the whole all() call.
     */
    private fun fromJson(o: JSONObject): InvoiceRecord = InvoiceRecord(
        id = o.getString("id"),
        periodStart = LocalDate.parse(o.getString("periodStart")),
        periodEnd = LocalDate.parse(o.getString("periodEnd")),
        taxableEarnings = o.getDouble("taxableEarnings"),
        tip = o.getDouble("tip"),
        total = o.getDouble("total"),
        importedAt = o.getLong("importedAt"),
    )
}
