/*
 * Callback that writes the picked date into the shared, nullable selected-date state, replacing
 * any earlier selection.
 */
package hu.talvavio.futarfigyelo

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class SelectDateAction(
    private val selectedDateState: MutableState<LocalDate?>,
) : (LocalDate) -> Unit {
    override fun invoke(date: LocalDate) {
        selectedDateState.value = date
    }
}
