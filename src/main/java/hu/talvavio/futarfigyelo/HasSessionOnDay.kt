/*
 * True when any session's start has the same dateKeyOf key as the given day.
 */
package hu.talvavio.futarfigyelo

import java.time.LocalDate

internal class HasSessionOnDay(
    private val sessions: List<WorkSession>,
) : (LocalDate) -> Boolean {
    override fun invoke(d: LocalDate): Boolean = sessions.any { s -> dateKeyOf(s.start) == dateKeyOf(d) }
}
