/*
 * Runs the update, tax-deadline and reminder paths under Robolectric: workers are called directly,
 * a reminder alarm is fired by hand, and posted notifications, toasts and started activities are
 * read from shadows. A local HTTP server serves files from stubs/update-server. Setting offer
 * replaces its version.json, so a test can make the offered version newer or older, or point it at
 * an absent APK. Each test instance starts its own server on a fixed port, which the After method
 * releases.
 */
package hu.talvavio.futarfigyelo

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdatesAndNoticesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val notificationManager = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val notifications get() = notificationManager.allNotifications
    /**
     * The path is resolved against the test run's working directory. Both the served files and the
     * expected APK content come from here.
     */
    private val stubs = File("stubs/update-server")
    private var offer: String? = null

    /** The stand-in update site on the address that the surefire setting names; offer, when set, replaces its version.json. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 8765), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path.trimStart('/')
            // Any path other than version.json, or every path while offer is null, is read from
            // the stub folder. A missing file throws before the 200 headers are sent.
            val body = offer?.takeIf { path == "version.json" }?.toByteArray() ?: File(stubs, path).readBytes()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    /**
     * Stopping with no delay frees port 8765 for the next test instance's server.
     */
    @After fun stopServer() = server.stop(0)

    /**
     * doWork runs straight on a blocking coroutine, with no WorkManager queue involved.
     */
    private fun run(worker: CoroutineWorker) = runBlocking { worker.doWork() }

    @Test fun updateWorkerPostsTheNoticeForANewerVersionOnly() {
        assertEquals(ListenableWorker.Result.success(), run(TestListenableWorkerBuilder<UpdateCheckWorker>(app).build()))
        val notice = notifications.single()
        assertEquals("Új verzió érhető el: 0.9.0 — Pontosabb napi statisztika.", notice.extras.getString(NotificationCompat.EXTRA_TEXT))

        // Clearing first means the emptiness check sees only what the second run posts.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // An offer at versionCode 8 must not count as newer, so nothing is posted.
        offer = """{"versionCode": 8, "versionName": "0.8.0", "apkUrl": "http://127.0.0.1:8765/futarfigyelo-0.9.0.apk"}"""
        run(TestListenableWorkerBuilder<UpdateCheckWorker>(app).build())
        assertTrue(notifications.isEmpty())
    }

    @Test fun taxWorkerWarnsInTheWeekBeforeADeadline() {
        for ((today, posted) in listOf(LocalDate.of(2026, 12, 18) to false, LocalDate.of(2027, 1, 7) to true)) {
            // CALLS_REAL_METHODS keeps every LocalDate method real except now(). The mock ends
            // with the use block, so later date calls are real again.
            Mockito.mockStatic(LocalDate::class.java, Mockito.CALLS_REAL_METHODS).use { clock ->
                clock.`when`<LocalDate> { LocalDate.now() }.thenReturn(today)
                run(TestListenableWorkerBuilder<TaxDeadlineWorker>(app).build())
            }
            // Notifications are not cleared between rounds. The first date posts nothing, so the
            // single notice checked below comes from the second date, five days before the
            // deadline it names.
            assertEquals(posted, notifications.isNotEmpty())
        }
        assertEquals(
            "5 nap múlva van a negyedéves NAV bevallás határideje (2026. okt–dec, 2027. 01. 12.) — ne feledd az ONYA-ban beadni!",
            notifications.single().extras.getString(NotificationCompat.EXTRA_TEXT),
        )
    }

    @Test fun reminderAlarmPostsTheSessionReminder() {
        ReminderScheduler.schedule(app, "session-1", System.currentTimeMillis() + ReminderScheduler.REMIND_DELAY_MS)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Firing the next alarm skips the wait, and idling the main looper lets the work it queued
        // run.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        shadowOf(Looper.getMainLooper()).idle()
        // The reminder's notification id is the hash code of its session id.
        val reminder = notificationManager.getNotification("session-1".hashCode())
        assertEquals("Nyisd meg a Wolt Statisztikák > Ma fület, hogy frissüljenek a mai adataid!", reminder.extras.getString(NotificationCompat.EXTRA_TEXT))
    }

    @Test fun settingsOffersTheUpdateAndHandsItToTheInstaller() {
        // This offer names an APK the server lacks, so the download must fail with a toast.
        offer = """{"versionCode": 9, "versionName": "0.9.0", "apkUrl": "http://127.0.0.1:8765/missing.apk"}"""
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launchMain()
        compose.onNodeWithText("Beállítások").performClick()
        // Waits up to 10 s for the install button and clicks it. It then checks done up to 200
        // times, sleeping 50 ms and idling the main looper whenever done is still false.
        fun install(done: () -> Boolean) {
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Frissítés telepítése")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Frissítés telepítése").performScrollTo().performClick()
            // The download runs on an IO thread and hands back to the main looper.
            repeat(200) { if (!done()) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } }
        }
        install { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Nem sikerült letölteni a frissítést.", ShadowToast.getTextOfLatestToast())

        // With offer cleared, the stub version.json is served and the download is expected to
        // succeed.
        offer = null
        compose.onNodeWithText("Frissítések keresése").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Ellenőrzés…")).fetchSemanticsNodes().isEmpty() }
        install { shadowOf(app).peekNextStartedActivity() != null }
        compose.onNodeWithText("Új verzió elérhető: 0.9.0 — Pontosabb napi statisztika.").assertExists()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The started intent's content URI must yield exactly the stub APK's content, read as
        // text.
        assertEquals(File(stubs, "futarfigyelo-0.9.0.apk").readText(), app.contentResolver.openInputStream(install.data!!)!!.reader().readText())

        compose.onNodeWithText("Kézi letöltés weben").performScrollTo().performClick()
        assertEquals("https://releases.example/latest", shadowOf(app).nextStartedActivity.dataString)
    }
}
