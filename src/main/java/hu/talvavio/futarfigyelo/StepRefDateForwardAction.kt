/*
 * Callback advancing the reference date a week when the period is WEEK, otherwise a month, then
 * syncing the calendar.
 */
package hu.talvavio.futarfigyelo

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class StepRefDateForwardAction(
    private val periodState: MutableState<Period>,
    private val refDateState: MutableState<LocalDate>,
    private val calendarMonthState: MutableState<LocalDate>,
) : () -> Unit {
    override fun invoke() {
        refDateState.value =
            if (periodState.value == Period.WEEK) refDateState.value.plusWeeks(1) else refDateState.value.plusMonths(1)
        // Must run after the update above so it reads the new date; e.g. Apr 10 puts the calendar
        // at Apr 1.
        calendarMonthState.value = refDateState.value.withDayOfMonth(1)
    }
}
