package hu.talvavio.futarfigyelo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Toast
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.work.testing.WorkManagerTestInitHelper
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

private const val DUPLICATE = "Ez a fuvarozási időszak már korábban importálva volt."

/**
 * Compose's test dispatcher resumes the screens' coroutines on the IO thread that did the import,
 * where a device resumes them on the main thread: toasts made there need no looper of their own.
 */
@Implements(Toast::class)
class AnyThreadToast : ShadowToast() {
    @Implementation fun __constructor__(context: Context, looper: Looper?) {}
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class InvoiceImportTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val today = LocalDate.now()
    private val from = today.minusDays(6)
    private val period = DateTimeFormatter.ofPattern("dd.MM.yyyy").let { "Elszámolási periódus: ${from.format(it)} – ${today.format(it)}" }

    /** A one-page PDF with the given lines, as the courier company's documents lay them out. */
    private fun pdf(name: String, vararg lines: String): Uri {
        PDFBoxResourceLoader.init(app)
        val file = File(app.cacheDir, "$name.pdf")
        PDDocument().use { doc ->
            val page = PDPage().also(doc::addPage)
            PDPageContentStream(doc, page).use { text ->
                text.beginText()
                text.setFont(PDType1Font.HELVETICA, 11f)
                text.newLineAtOffset(50f, 750f)
                lines.forEach { text.showText(it); text.newLineAtOffset(0f, -16f) }
                text.endText()
            }
            doc.save(file)
        }
        return Uri.fromFile(file)
    }

    private fun toastAfter(action: () -> Unit): String {
        ShadowToast.reset()
        action()
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test fun sharedPayoutSummaryIsImportedOnceAndShown() {
        val uri = pdf("payout", "Kifizetési összefoglaló", "Hivatkozás: WP-0042", period,
            "Adóköteles kereset összesen (borravaló nélkül) 172 889,95", "Borravaló 4 500,00", "Kifizetés összege 177 389,95")
        val share = Intent(Intent.ACTION_SEND).setClass(app, MainActivity::class.java).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java, share)
        assertEquals("Importálva: 177 390 Ft ($from–$today)", toastAfter { activity.setup() })
        compose.onNodeWithText("WP-0042").assertExists()
        compose.onNodeWithText("4 500 Ft").assertExists()
        assertEquals(DUPLICATE, toastAfter { activity.newIntent(share) })
        assertEquals(1, InvoiceStore.all(app).size)
    }

    @Test fun pickedInvoiceIsImportedOnceAndOtherFilesAreRefused() {
        val scenario = launchMain()
        compose.onNodeWithText("Könyvelés").performClick()
        fun pick(uri: Uri) = toastAfter {
            compose.onNodeWithText("PDF importálása").performScrollTo().performClick()
            scenario.onActivity {
                val picker = generateSequence { shadowOf(it).nextStartedActivityForResult }.first { r -> r.intent.action == Intent.ACTION_OPEN_DOCUMENT }
                shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
        }
        val invoice = pdf("invoice", "Számla", "Számlaszám: INV-118", period,
            "Futár szolgáltatás 1 db 120 000,00 Ft", "Borravaló 3 000,00 Ft", "Végösszeg 123 000,00 Ft")
        assertEquals("Importálva: 123 000 Ft ($from–$today)", pick(invoice))
        compose.onNodeWithText("INV-118").assertExists()
        val record = InvoiceStore.all(app).single()
        assertEquals(listOf(120000.0, 3000.0, 123000.0), listOf(record.taxableEarnings, record.tip, record.total))
        assertEquals(DUPLICATE, pick(invoice))
        assertEquals("Ez nem egy felismerhető Wolt kifizetési PDF, vagy hiányoznak belőle az adatok.", pick(pdf("list", "Bevásárlólista", "Kenyér, tej")))
        assertEquals("Nem sikerült megnyitni a PDF-et.", pick(Uri.fromFile(File(app.cacheDir, "missing.pdf"))))
    }
}

@RunWith(RobolectricTestRunner::class)
class BookkeepingTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val today = LocalDate.now()
    private val from = today.minusDays(6)

    @Test fun manualAddRemovalAndQuarterStepping() {
        val lastQuarterEnd = TaxDeadlines.quarterRange(today.year, TaxDeadlines.quarterOf(today)).first.minusDays(1)
        InvoiceStore.addIfNew(app, InvoiceRecord("OLD-1", lastQuarterEnd.minusDays(6), lastQuarterEnd, 50000.0, 0.0, 50000.0, 0L))
        launchMain()
        compose.onNodeWithText("Könyvelés").performClick()
        compose.onNodeWithText("Ebben a negyedévben még nincs számla.").assertExists()

        val dateFmt = DateTimeFormatter.ofPattern("yyyy.MM.dd")
        compose.onNodeWithText("Kézi hozzáadás").performScrollTo().performClick()
        compose.onNodeWithText("Időszak kezdete (éééé.hh.nn)").performTextReplacement("2026.13.01")
        compose.onNodeWithText("Időszak vége (éééé.hh.nn)").performTextReplacement(today.format(dateFmt))
        compose.onNodeWithText("Adóköteles kereset (Ft)").performTextReplacement("12000,5")
        compose.onNodeWithText("Borravaló (Ft)").performTextReplacement("500")
        compose.onNodeWithText("Mentés").performClick()
        assertEquals(1, InvoiceStore.all(app).size)
        compose.onNodeWithText("Időszak kezdete (éééé.hh.nn)").performTextReplacement(from.format(dateFmt))
        compose.onNodeWithText("Mentés").performClick()
        compose.onAllNodesWithText("12 501 Ft").assertCountEquals(2) // the quarter's total and the invoice's

        compose.onNodeWithContentDescription("Törlés").performScrollTo().performClick()
        compose.onNodeWithText("Ebben a negyedévben még nincs számla.").assertExists()
        assertEquals(listOf("OLD-1"), InvoiceStore.all(app).map { it.id })

        compose.onNodeWithContentDescription("Előző negyedév").performScrollTo().performClick()
        val (year, quarter) = lastQuarterEnd.year to TaxDeadlines.quarterOf(lastQuarterEnd)
        compose.onNodeWithText("OLD-1").assertExists()
        compose.onNodeWithText(TaxDeadlines.quarterLabel(year, quarter)).assertExists()
        compose.onNodeWithText("Befizetési határidő: ${TaxDeadlines.deadlineFor(year, quarter).format(DateTimeFormatter.ofPattern("yyyy. MM. dd."))}").assertExists()
    }
}
