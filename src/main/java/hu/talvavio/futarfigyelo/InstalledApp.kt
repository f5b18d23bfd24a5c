/*
 * Pairs an app's display label with its package name.
 */
package hu.talvavio.futarfigyelo

data class InstalledApp(val label: String, val packageName: String)
