/*
 * Sets the shared showManualAdd flag to true when invoked and never clears it.
 */
package hu.talvavio.futarfigyelo

import androidx.compose.runtime.MutableState

internal class ShowManualAddDialog(private val showManualAdd: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showManualAdd.value = true
    }
}
