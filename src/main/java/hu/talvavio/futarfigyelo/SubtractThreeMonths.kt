/*
 * Shifts the shared reference date back by three months each time it is invoked as a callback.
 */
package hu.talvavio.futarfigyelo

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class SubtractThreeMonths(private val refDate: MutableState<LocalDate>) : () -> Unit {
    override fun invoke() {
        refDate.value = refDate.value.minusMonths(3)
    }
}
