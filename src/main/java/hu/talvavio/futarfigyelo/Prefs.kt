/*
 * Fixes one name for the app's private SharedPreferences file and the keys stored in it, so every
 * caller reads and writes the same file.
 */
package hu.talvavio.futarfigyelo

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private const val FILE = "futarfigyelo_prefs"

    fun get(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    const val KEY_TARGET_PACKAGE = "target_package"

    const val KEY_TARGET_IN_FOREGROUND = "target_in_foreground"

    const val KEY_SESSION_START_AT = "session_start_at"

    const val KEY_LAST_DUMP = "last_dump"
    const val KEY_LAST_DUMP_AT = "last_dump_at"
    const val KEY_LAST_STATUS = "last_status"
}
