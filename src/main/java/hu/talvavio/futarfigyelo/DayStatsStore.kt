/*
 * Keeps per-day delivery counters in one JSON object, keyed by yyyy-MM-dd date and stored as a
 * string in shared preferences. Each get or update parses the whole object again, and update
 * writes the whole object back.
 */
package hu.talvavio.futarfigyelo

import android.content.Context
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DayStatsStore {
    const val KEY = "day_stats_json"
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    fun todayKey(): String = dateFormat.format(Date())

    fun get(context: Context, dateKey: String): DayStats? {
        val all = allRaw(context)
        // Returns null when the day has no entry; a stored entry that lacks a field makes the get
        // calls throw.
        val obj = all.optJSONObject(dateKey) ?: return null
        return DayStats(
            date = dateKey,
            deliveries = obj.getInt("deliveries"),
            km = obj.getDouble("km"),
            earnings = obj.getDouble("earnings"),
            updatedAt = obj.getLong("updatedAt"),
        )
    }

    fun update(context: Context, snapshot: WoltStatsSnapshot) {
        val key = snapshot.dateKey
        val all = allRaw(context)
        val existing = all.optJSONObject(key)
        // Keep the highest value seen for the day for each counter
        JSONObject().apply {
            // For example, stored deliveries 12 and a snapshot of 9 keep 12, so a lower later
            // reading never lowers the day's totals.
            put("deliveries", maxOf(existing?.optInt("deliveries") ?: 0, snapshot.deliveries))
            put("km", maxOf(existing?.optDouble("km") ?: 0.0, snapshot.km))
            put("earnings", maxOf(existing?.optDouble("earnings") ?: 0.0, snapshot.earnings))
            put("updatedAt", System.currentTimeMillis())
        }.also { all.put(key, it) }
        Prefs.get(context).edit().putString(KEY, all.toString()).apply()
    }

    private fun allRaw(context: Context): JSONObject {
        // A missing key starts from an empty object, so the first update creates the map.
        val raw = Prefs.get(context).getString(KEY, "{}") ?: "{}"
        return JSONObject(raw)
    }
}
