/*
 * Stores each edited text, unparsed, in the taxable-amount form state.
 */
package hu.talvavio.futarfigyelo

import androidx.compose.runtime.MutableState

internal class SetTaxable(private val taxable: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        taxable.value = value
    }
}
