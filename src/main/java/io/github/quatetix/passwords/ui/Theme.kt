/*
 * Picks one of two Material 3 color schemes, dark or light, from the system dark-mode setting and
 * hands it to MaterialTheme for the wrapped UI. Both branches fill color roles from the same
 * AuroraTokens palette, so most colors are changed in the tokens rather than here.
 */
package io.github.quatetix.passwords.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Wraps content so that composables below it read their colors from the scheme built here through
 * MaterialTheme.colorScheme.
 */
@Composable
fun AuroraTheme(content: @Composable () -> Unit) {
    // The branch is taken again on each composition, so the scheme follows the current system
    // setting.
    val scheme: ColorScheme = if (isSystemInDarkTheme()) {
        // Several roles share one token: secondary repeats primary, and surfaceVariant,
        // surfaceBright and the two highest containers all use darkElevated. The error color is a
        // literal, not a token. Any role left out keeps the darkColorScheme default.
        darkColorScheme(
            primary = AuroraTokens.darkAccent,
            onPrimary = AuroraTokens.darkOnAccent,
            secondaryContainer = AuroraTokens.darkElevated,
            onSecondaryContainer = AuroraTokens.darkText,
            background = AuroraTokens.darkBackground,
            onBackground = AuroraTokens.darkText,
            surface = AuroraTokens.darkSurface,
            onSurface = AuroraTokens.darkText,
            onSurfaceVariant = AuroraTokens.darkSecondary,
            secondary = AuroraTokens.darkAccent,
            onSecondary = AuroraTokens.darkOnAccent,
            error = Color(0xFFF07178),
            outline = AuroraTokens.darkBorder,
            surfaceVariant = AuroraTokens.darkElevated,
            surfaceBright = AuroraTokens.darkElevated,
            surfaceContainer = AuroraTokens.darkSurface,
            surfaceContainerHigh = AuroraTokens.darkElevated,
            surfaceContainerHighest = AuroraTokens.darkElevated,
            surfaceContainerLow = AuroraTokens.darkSurface,
            surfaceContainerLowest = AuroraTokens.darkBackground,
            surfaceDim = AuroraTokens.darkBackground,
        )
    } else {
        // This mirrors the dark branch, except that surfaceBright uses lightSurface instead of the
        // elevated token.
        lightColorScheme(
            primary = AuroraTokens.lightAccent,
            onPrimary = AuroraTokens.lightOnAccent,
            secondaryContainer = AuroraTokens.lightElevated,
            onSecondaryContainer = AuroraTokens.lightText,
            background = AuroraTokens.lightBackground,
            onBackground = AuroraTokens.lightText,
            surface = AuroraTokens.lightSurface,
            onSurface = AuroraTokens.lightText,
            onSurfaceVariant = AuroraTokens.lightSecondary,
            secondary = AuroraTokens.lightAccent,
            onSecondary = AuroraTokens.lightOnAccent,
            error = Color(0xFFB13242),
            outline = AuroraTokens.lightBorder,
            surfaceVariant = AuroraTokens.lightElevated,
            surfaceBright = AuroraTokens.lightSurface,
            surfaceContainer = AuroraTokens.lightSurface,
            surfaceContainerHigh = AuroraTokens.lightElevated,
            surfaceContainerHighest = AuroraTokens.lightElevated,
            surfaceContainerLow = AuroraTokens.lightSurface,
            surfaceContainerLowest = AuroraTokens.lightBackground,
            surfaceDim = AuroraTokens.lightBackground,
        )
    }

    // Only colors are supplied, so typography and shapes keep MaterialTheme's defaults.
    MaterialTheme(
        colorScheme = scheme,
        content = content,
    )
}
