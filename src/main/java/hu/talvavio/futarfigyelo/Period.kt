/*
 * Names the two reporting spans: a week or a month.
 */
package hu.talvavio.futarfigyelo

enum class Period { WEEK, MONTH }
