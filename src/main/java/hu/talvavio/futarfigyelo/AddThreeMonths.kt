/*
 * Shifts the shared reference date forward by three months each time it is invoked as a callback.
 */
package hu.talvavio.futarfigyelo

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class AddThreeMonths(private val refDate: MutableState<LocalDate>) : () -> Unit {
    override fun invoke() {
        refDate.value = refDate.value.plusMonths(3)
    }
}
