/*
 * Callback moving the shared calendar month back one month; minusMonths turns Mar 31 into Feb 28
 * or 29.
 */
package hu.talvavio.futarfigyelo

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class CalendarPrevMonthAction(
    private val calendarMonthState: MutableState<LocalDate>,
) : () -> Unit {
    override fun invoke() {
        calendarMonthState.value = calendarMonthState.value.minusMonths(1)
    }
}
