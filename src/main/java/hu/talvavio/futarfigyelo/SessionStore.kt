/*
 * Keeps all recorded work sessions as one JSON array string under a single preferences key.
 * Reading parses the whole array, and adding rewrites all of it.
 */
package hu.talvavio.futarfigyelo

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Egyszerű store a rögzített munkamenetekhez. Egy JSON array-ként tárolja a
 * SharedPreferences-ben.
 */
object SessionStore {
    private const val KEY = "sessions_json"

    /**
     * A missing key yields an empty list. An element lacking any of the four fields makes its get
     * call throw JSONException.
     */
    fun all(context: Context): List<WorkSession> {
        val raw = Prefs.get(context).getString(KEY, "[]") ?: "[]"
        val arr = JSONArray(raw)
        return (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
    }

    /**
     * Appends without checking ids, so adding the same session twice stores it twice. The write
     * goes through apply, which persists asynchronously.
     */
    fun add(context: Context, session: WorkSession) {
        val raw = Prefs.get(context).getString(KEY, "[]") ?: "[]"
        val arr = JSONArray(raw)
        arr.put(toJson(session))
        Prefs.get(context).edit().putString(KEY, arr.toString()).apply()
    }

    private fun toJson(s: WorkSession) = JSONObject().apply {
        put("id", s.id)
        put("start", s.start)
        put("end", s.end)
        put("durationMin", s.durationMin)
    }

    private fun fromJson(o: JSONObject) = WorkSession(
        id = o.getString("id"),
        start = o.getLong("start"),
        end = o.getLong("end"),
        durationMin = o.getInt("durationMin"),
    )
}
