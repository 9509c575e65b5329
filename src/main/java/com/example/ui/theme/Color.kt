package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// High-Density UI Variables
val HighDensityBg = Color(0xFFFDFBFF) // Slightly off-white background
val HighDensityTextDark = Color(0xFF1A1C1E) // Rich dark gray/charcoal text
val HighDensityTextSecondary = Color(0xFF49454F) // Muted softer gray text
val HighDensityTextMuted = Color(0xFF74777F)
val CardLavenderBg = Color(0xFFE7E0EC) // Pale lavender-gray card fill
val BadgePurpleBg = Color(0xFFD0BCFF) // Pill/Chip in light purple
val BadgePurpleText = Color(0xFF381E72)
val HighDensityPrimary = Color(0xFF6750A4) // Purple
val HighDensityOnPrimary = Color(0xFFFFFFFF)
val ProgressTrack = Color(0xFFEADDFF)
val BlueMetricBg = Color(0xFFD3E3FD)
val BlueMetricText = Color(0xFF041E49)
val RedMetricBg = Color(0xFFF2B8B5)
val RedMetricText = Color(0xFF601410)
val GraySectionBg = Color(0xFFF3F3F7)
val BaseBorderColor = Color(0xFFCAC4D0)
val HighDensityGreen = Color(0xFF386A20)

// Older palette names mapped onto the high-density palette
val PrimaryNavy = HighDensityPrimary
/**
 * These older names alias the high-density colours, so changing a base value above also changes
 * every alias.
 */
val PrimaryGold = BadgePurpleBg
val SecondaryWhite = Color(0xFFFFFFFF)
val AccentLightGray = GraySectionBg
val TextDark = HighDensityTextDark
val TextLight = HighDensityTextSecondary
val SuccessGreen = HighDensityGreen
/**
 * ErrorRed, WarningOrange and InfoBlue have their own values rather than mapping onto the palette.
 */
val ErrorRed = Color(0xFFB3261E)
val WarningOrange = Color(0xFFF39C12)
val InfoBlue = Color(0xFF3498DB)

/**
 * Navy80, Gold80 and Gold40 all resolve to the same light purple.
 */
val Navy80 = BadgePurpleBg
val Navy40 = HighDensityPrimary
val Gold80 = BadgePurpleBg
val Gold40 = BadgePurpleBg
