/*
 * Builds the app's Material 3 theme: two fixed color schemes map the palette constants onto
 * Material roles, and MyApplicationTheme picks one of them or a wallpaper-derived dynamic scheme,
 * then wraps content in MaterialTheme with the shared Typography.
 */
package com.example.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Swaps roles compared with the light scheme: the pale badge color becomes primary and the deep
 * purple becomes secondary.
 */
private val DarkColorScheme = darkColorScheme(
    primary = PrimaryGold,
    onPrimary = Color.Black,
    secondary = PrimaryNavy,
    onSecondary = Color.White,
    tertiary = InfoBlue,
    background = Color(0xFF07121E),
    onBackground = Color.White,
    surface = Color(0xFF0F1E2E),
    onSurface = Color.White,
    error = ErrorRed,
    onError = Color.White
)

private val LightColorScheme = lightColorScheme(
    primary = HighDensityPrimary,
    onPrimary = HighDensityOnPrimary,
    secondary = BadgePurpleBg,
    onSecondary = BadgePurpleText,
    tertiary = InfoBlue,
    background = HighDensityBg,
    onBackground = HighDensityTextDark,
    surface = Color.White,
    onSurface = HighDensityTextDark,
    error = ErrorRed,
    onError = Color.White
)

@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic color needs Android 12 (API 31, VERSION_CODES.S); on older devices, or when
        // dynamicColor is false (the default), the fixed schemes below apply instead.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
