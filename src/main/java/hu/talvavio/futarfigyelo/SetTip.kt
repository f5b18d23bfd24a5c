/*
 * Stores each edited text, unparsed, in the tip-amount form state.
 */
package hu.talvavio.futarfigyelo

import androidx.compose.runtime.MutableState

internal class SetTip(private val tip: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        tip.value = value
    }
}
