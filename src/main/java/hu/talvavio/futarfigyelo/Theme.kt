/*
 * Builds the app's Material 3 theme from fixed ARGB colour constants. They are mapped into a dark
 * colour scheme, alongside a set of rounded shapes. FutarFigyeloTheme installs both through
 * MaterialTheme for everything composed inside it.
 */
package hu.talvavio.futarfigyelo

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// ── Color palette ────────────────────────────────────────────────────────────
// Dark navy base with purple and pink accents.

val AppBackground        = Color(0xFF0B0F19)
val AppSurface           = Color(0xFF141B2C)
val AppSurfaceVariant    = Color(0xFF1C2540)
val AppOutline           = Color(0xFF262F48)

val AppPrimary           = Color(0xFFA855F7)   // purple
val AppPrimaryContainer  = Color(0xFF32215A)
val AppSecondary         = Color(0xFFEC4899)   // pink accent
val AppOnBackground      = Color(0xFFEDEFF7)
val AppOnSurfaceVariant  = Color(0xFF93A0BD)

/**
 * AppWarning fills no slot of AppColorScheme, so it reaches the UI only where code names it
 * directly.
 */
val AppWarning           = Color(0xFFFBBF24)
val AppError             = Color(0xFFFB7185)

/**
 * onSurface reuses AppOnBackground, so text reads the same on cards and on the background. The on
 * colours for primary, secondary and error are very dark values, so content drawn on those bright
 * fills stays legible.
 */
private val AppColorScheme = darkColorScheme(
    primary              = AppPrimary,
    onPrimary            = Color(0xFF1E1033),
    primaryContainer     = AppPrimaryContainer,
    onPrimaryContainer   = Color(0xFFE9D5FF),
    secondary            = AppSecondary,
    onSecondary          = Color(0xFF3A0A22),
    background           = AppBackground,
    onBackground         = AppOnBackground,
    surface              = AppSurface,
    onSurface            = AppOnBackground,
    surfaceVariant       = AppSurfaceVariant,
    onSurfaceVariant     = AppOnSurfaceVariant,
    error                = AppError,
    onError              = Color(0xFF2A0A0F),
    outline              = AppOutline,
)

/**
 * Radii grow from 8 dp to 36 dp across the five size steps, and Material components pick a step by
 * their role.
 */
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small      = RoundedCornerShape(12.dp),
    medium     = RoundedCornerShape(20.dp),
    large      = RoundedCornerShape(28.dp),
    extraLarge = RoundedCornerShape(36.dp),
)

/**
 * No typography is passed, so the Material 3 defaults apply.
 */
@Composable
fun FutarFigyeloTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = AppColorScheme,
        shapes      = AppShapes,
        content     = content,
    )
}
