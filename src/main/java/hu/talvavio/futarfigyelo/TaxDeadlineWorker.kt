/*
 * Shows a tax-deadline reminder from a background job. schedule registers one unique periodic
 * request that repeats every 24 hours. Each run of doWork asks TaxDeadlines for the nearest
 * deadline not yet passed and counts the days to it. It posts a notification only when 0 to 7 days
 * remain.
 */
package hu.talvavio.futarfigyelo

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit

/**
 * Daily worker that checks whether the next tax payment deadline is within 7
 * days and posts a reminder notification.  Runs once a day via WorkManager.
 */
class TaxDeadlineWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val today = LocalDate.now()
        val (deadline, year, quarter) = TaxDeadlines.nextDeadline(today)
        // Counts whole days, so a deadline that falls on today gives 0 and still triggers a
        // reminder.
        val daysLeft = ChronoUnit.DAYS.between(today, deadline)

        // For example, a deadline of 12 April with today as 5 April gives 7, so with daily runs up
        // to eight reminders appear per deadline.
        if (daysLeft in 0..7) {
            NotificationHelper.showTaxDeadlineReminder(
                context = applicationContext,
                daysLeft = daysLeft,
                deadline = deadline,
                periodLabel = TaxDeadlines.quarterLabel(year, quarter),
            )
        }
        // Success is reported even when nothing was posted, so WorkManager does not retry and the
        // next run follows the period.
        return Result.success()
    }

    companion object {
        private const val UNIQUE_WORK_NAME = "tax-deadline-check"

        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<TaxDeadlineWorker>(
                repeatInterval = 24,
                repeatIntervalTimeUnit = TimeUnit.HOURS,
            ).build()
            // KEEP leaves an already enqueued request untouched, so calling schedule again does
            // not restart the 24-hour period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
