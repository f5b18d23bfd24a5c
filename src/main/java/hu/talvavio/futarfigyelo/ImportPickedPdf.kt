/*
 * Runs the PDF invoice import on the IO dispatcher, then shows its result message as a long toast
 * and calls onDataChanged.
 */
package hu.talvavio.futarfigyelo

import android.content.Context
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importPickedPdf(context: Context, uri: Uri, onDataChanged: () -> Unit) {
    val message = withContext(Dispatchers.IO) { importInvoicePdf(context, uri) }
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    onDataChanged()
}
