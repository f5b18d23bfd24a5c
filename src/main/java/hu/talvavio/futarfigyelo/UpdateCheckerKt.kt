@file:JvmName("UpdateCheckerKt")

package hu.talvavio.futarfigyelo

/** URL of the version.json. */
const val UPDATE_CHECK_URL = "https://updates.example/version.json"

/** Runs and tests point the check at this machine with -Dfutarfigyelo.updateCheckUrl=…; else the constant. */
fun updateCheckUrl(): String = System.getProperty("futarfigyelo.updateCheckUrl") ?: UPDATE_CHECK_URL

/** Base download page. */
const val DOWNLOAD_PAGE_URL = "https://updates.example/"
