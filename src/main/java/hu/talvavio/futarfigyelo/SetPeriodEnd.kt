/*
 * Stores each edited text in the period-end form state, for use as a text-change callback.
 */
package hu.talvavio.futarfigyelo

import androidx.compose.runtime.MutableState

internal class SetPeriodEnd(private val periodEnd: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        periodEnd.value = value
    }
}
