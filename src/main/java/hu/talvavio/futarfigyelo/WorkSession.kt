/*
 * Holds one work session as an immutable record: an id, its start and end values, and a duration
 * in minutes.
 */
package hu.talvavio.futarfigyelo

data class WorkSession(
    val id: String,
    val start: Long,
    val end: Long,
    val durationMin: Int
)
