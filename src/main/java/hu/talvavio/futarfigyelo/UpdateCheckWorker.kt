package hu.talvavio.futarfigyelo

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Periodikusan ellenőrzi a remote version.json-t. Ha a távoli versionCode
 * nagyobb az aktuálisnál, értesítést küld.
 *
 * A `CONNECTED` constraint miatt nem fut offline állapotban.
 *
 * NINCS automatikus install: a user maga dönt.
 */
class UpdateCheckWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val info = UpdateChecker.checkForUpdate(BuildConfig.VERSION_CODE)
        if (info != null) {
            NotificationHelper.showUpdateAvailable(
                context     = applicationContext,
                versionName = info.versionName,
                notes       = info.notes,
            )
        }
        // Always report success.
        return Result.success()
    }

    companion object {
        private const val UNIQUE_WORK_NAME = "update-check"

        /** Schedule a periodic background update check every 12 hours. */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<UpdateCheckWorker>(
                repeatInterval = 12,
                repeatIntervalTimeUnit = TimeUnit.HOURS,
            ).setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            ).build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP, // keep existing schedule
                request,
            )
        }
    }
}
