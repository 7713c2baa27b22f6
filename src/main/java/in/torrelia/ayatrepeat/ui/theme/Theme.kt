/*
 * Defines the app's fixed dark palette as top-level colors, which the screen code uses directly.
 * It also wraps content in a MaterialTheme whose dark color scheme maps Material roles onto those
 * same values. There is no light scheme, so the look is the same whatever the system setting.
 */
package `in`.torrelia.ayatrepeat.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The window background, the same color MainActivity gives the system bars. */
val appBackground = Color(0xFF0B0F0E)
val surfaceCard = Color(0xFF141A19)
val surfaceContainer = Color(0xFF1C2522)
val outlineBorder = Color(0xFF2C3A36)
val emeraldPrimary = Color(0xFF34D399)
val emeraldSurface = Color(0xFF0F2D24)
val onEmerald = Color(0xFF03241A)
val onSurfaceText = Color(0xFFE8EEEC)
val onSurfaceMuted = Color(0xFF9AA8A4)
val errorRed = Color(0xFFF87171)

/**
 * Material parts that read theme roles, such as text fields and sheets, pick up these values; the
 * screen's own widgets mostly pass colors explicitly.
 */
private val AyatColorScheme = darkColorScheme(
    primary = emeraldPrimary,
    onPrimary = onEmerald,
    primaryContainer = emeraldSurface,
    onPrimaryContainer = emeraldPrimary,
    background = appBackground,
    onBackground = onSurfaceText,
    surface = surfaceCard,
    onSurface = onSurfaceText,
    surfaceVariant = surfaceContainer,
    onSurfaceVariant = onSurfaceMuted,
    outline = outlineBorder,
    error = errorRed,
)

@Composable
fun AyatRepeatTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = AyatColorScheme, content = content)
}
