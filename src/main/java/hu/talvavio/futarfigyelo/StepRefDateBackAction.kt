package hu.talvavio.futarfigyelo

import androidx.compose.runtime.MutableState
import java.time.LocalDate

// Steps the reference date back one week or month and moves the calendar to its month.
internal class StepRefDateBackAction(
    private val periodState: MutableState<Period>,
    private val refDateState: MutableState<LocalDate>,
    private val calendarMonthState: MutableState<LocalDate>,
) : () -> Unit {
    /**
     * minusMonths clamps to the target month's last day, so March 31 steps back to February 28, or
     * 29 in a leap year.
     */
    override fun invoke() {
        refDateState.value =
            if (periodState.value == Period.WEEK) refDateState.value.minusWeeks(1) else refDateState.value.minusMonths(1)
        // Day 1 keeps the calendar on the reference date's month.
        calendarMonthState.value = refDateState.value.withDayOfMonth(1)
    }
}
