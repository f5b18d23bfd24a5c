/*
 * Carries an update's version number, name, APK URL and optional release notes.
 */
package hu.talvavio.futarfigyelo

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String?,
)
