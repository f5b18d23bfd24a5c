@file:JvmName("UpdateCheckerKt")

package hu.talvavio.futarfigyelo

/** URL of the version.json. */
const val UPDATE_CHECK_URL = "https://updates.example/version.json"

/** Base download page. */
const val DOWNLOAD_PAGE_URL = "https://updates.example/"
