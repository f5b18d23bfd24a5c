package hu.talvavio.futarfigyelo

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** URL of the version.json. */
const val UPDATE_CHECK_URL = "https://updates.example/version.json"

/** Runs and tests point the check at this machine with -Dfutarfigyelo.updateCheckUrl=…; else the constant. */
fun updateCheckUrl(): String = System.getProperty("futarfigyelo.updateCheckUrl") ?: UPDATE_CHECK_URL

/** Base download page. */
const val DOWNLOAD_PAGE_URL = "https://updates.example/"

/**
 * Ellenőrzi, hogy létezik-e a projekt website-jén elérhető `version.json` frissebb
 * verziója mint a jelenleg telepített. Ha igen, visszaadja az update-info struktúrát.
 *
 * Hívás: [UpdateCheckWorker] WorkManager-en keresztül 12 óránként.
 */
object UpdateChecker {

    /**
     * Lekérdezi a version.json-t 8 s timeout-tal. Ha hálózati hiba: NULL-t ad vissza (nincs
     * frissítés jelzés).
     */
    suspend fun checkForUpdate(currentVersionCode: Int): UpdateInfo? = withContext(Dispatchers.IO) {
        try {
            val conn = URL(updateCheckUrl()).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout    = 8000
            conn.requestMethod  = "GET"

            val body = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }

            val json = JSONObject(body)
            val remoteVersionCode = json.getInt("versionCode")
            val remoteVersionName = json.getString("versionName")
            val apkUrl            = json.getString("apkUrl")
            val notes             = if (json.has("notes")) json.getString("notes") else null

            val info = UpdateInfo(
                versionCode = remoteVersionCode,
                versionName = remoteVersionName,
                apkUrl      = apkUrl,
                notes       = notes,
            )

            if (info.versionCode > currentVersionCode) info else null
        } catch (_: Exception) {
            null // network error – silently ignore, no update signal
        }
    }
}
