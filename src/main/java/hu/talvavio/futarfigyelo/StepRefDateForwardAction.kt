package hu.talvavio.futarfigyelo

import androidx.compose.runtime.MutableState
import java.time.LocalDate

/**
 * Mirrors StepRefDateBackAction: one week forward for WEEK, otherwise one month, clamping short
 * months.
 */
internal class StepRefDateForwardAction(
    private val periodState: MutableState<Period>,
    private val refDateState: MutableState<LocalDate>,
    private val calendarMonthState: MutableState<LocalDate>,
) : () -> Unit {
    override fun invoke() {
        setRefDate(
            refDateState,
            if (getPeriod(periodState) == Period.WEEK) getRefDate(refDateState).plusWeeks(1) else getRefDate(refDateState).plusMonths(1),
        )
        setCalendarMonth(calendarMonthState, getRefDate(refDateState).withDayOfMonth(1))
    }
}
