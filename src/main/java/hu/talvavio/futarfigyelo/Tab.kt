/*
 * Lists the four app tabs, each with a display label and a filled Material icon, and entry order
 * fixes the ordinal and values() order.
 */
package hu.talvavio.futarfigyelo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(val label: String, val icon: ImageVector) {
    TODAY("Ma", Icons.Filled.Schedule),
    HISTORY("Előzmények", Icons.Filled.CalendarMonth),
    BOOKKEEPING("Könyvelés", Icons.Filled.Receipt),
    SETTINGS("Beállítások", Icons.Filled.Settings),
}
