/*
 * Deletes the given invoice from the store by id, then calls onDataChanged so the caller can
 * refresh.
 */
package hu.talvavio.futarfigyelo

import android.content.Context

internal class RemoveInvoice(
    private val context: Context,
    private val record: InvoiceRecord,
    private val onDataChanged: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        InvoiceStore.remove(context, record.id)
        onDataChanged()
    }
}
