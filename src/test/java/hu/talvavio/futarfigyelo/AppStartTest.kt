package hu.talvavio.futarfigyelo

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start: MainActivity asks for notifications, shows the four tabs and schedules both workers. Leaves a screenshot of each tab in target/screenshots. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun showsEachTabAndSchedulesTheWorkers() {
        val scenario = launchMain()
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).nextStartedActivity.action)
        val wm = WorkManager.getInstance(app)
        assertEquals(1, wm.getWorkInfosForUniqueWork("update-check").get().size)
        assertEquals(1, wm.getWorkInfosForUniqueWork("tax-deadline-check").get().size)
        val dir = File("target/screenshots").apply { mkdirs() }
        for ((label, title) in listOf("Ma" to "Mai összesítő", "Előzmények" to "Hónap", "Könyvelés" to "PDF importálása", "Beállítások" to "Figyelt app")) {
            compose.onNodeWithText(label).performClick()
            compose.onNodeWithText(title).assertExists()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File(dir, "tab-${Tab.values().first { it.label == label }.name.lowercase()}.png").outputStream().use {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
            }
        }
    }
}
