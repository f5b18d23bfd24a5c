/*
 * Stores each edited text in the period-start form state, for use as a text-change callback.
 */
package hu.talvavio.futarfigyelo

import androidx.compose.runtime.MutableState

internal class SetPeriodStart(private val periodStart: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        periodStart.value = value
    }
}
