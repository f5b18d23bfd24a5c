/*
 * Reads a PDF from a content Uri and returns its plain text through PDFBox, closing both the
 * stream and the document with use.
 */
package hu.talvavio.futarfigyelo

import android.content.Context
import android.net.Uri
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper

/**
 * PDF-szöveg kinyerése (PDFBox-android). Hiba esetén null-t ad vissza.
 */
object PdfTextExtractor {
    fun extractText(context: Context, uri: Uri): String? {
        // Any exception, such as a non-PDF or damaged file, yields null, as does a null stream
        // from openInputStream.
        return try {
            context.contentResolver.openInputStream(uri)?.use { stream ->
                PDDocument.load(stream).use { doc ->
                    PDFTextStripper().getText(doc)
                }
            }
        } catch (e: Exception) {
            null
        }
    }
}
