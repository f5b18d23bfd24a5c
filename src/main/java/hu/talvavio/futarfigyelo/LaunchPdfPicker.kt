/*
 * Opens the launcher's document picker, restricted to PDF files, each time it is invoked.
 */
package hu.talvavio.futarfigyelo

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class LaunchPdfPicker(private val pdfPicker: ManagedActivityResultLauncher<Array<String>, Uri?>) : () -> Unit {
    override fun invoke() {
        pdfPicker.launch(arrayOf("application/pdf"))
    }
}
