/*
 * The app's light Material3 theme and the named colours its screens use.
 */
package com.daltetix.qipao.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Defines fixed ARGB colour constants and maps them into a light Material3 scheme. The theme
 * function hands that scheme to MaterialTheme, so any composable inside can read these colours
 * through MaterialTheme.colorScheme.
 */
val EmeraldPrimary = Color(0xFF10B981)
val CarbonInk = Color(0xFF0F172A)
val SlateSecondary = Color(0xFF64748B)
val SlateMuted = Color(0xFF94A3B8)
val HairlineBorder = Color(0xFFE5E7EB)
val SubtleFill = Color(0xFFF3F4F6)
val CanvasLight = Color(0xFFF7F8FA)

/**
 * Roles not named here, such as error and tertiary, keep lightColorScheme's default values.
 */
private val LightColors = lightColorScheme(
    primary = EmeraldPrimary,
    onPrimary = Color.White,
    secondary = SlateSecondary,
    background = CanvasLight,
    onBackground = CarbonInk,
    surface = Color.White,
    onSurface = CarbonInk,
    surfaceVariant = SubtleFill,
    onSurfaceVariant = SlateSecondary,
    outline = HairlineBorder,
)

@Composable
fun DalteTixQipaoTheme(content: @Composable () -> Unit) {
    // No dark scheme is chosen here, so these light colours apply whatever the system setting.
    MaterialTheme(colorScheme = LightColors, content = content)
}
